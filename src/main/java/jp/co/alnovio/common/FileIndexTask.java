/*
 * Checks each index entry's file in the data folder in a background AsyncTask and tidies the
 * folder. Unreadable files, and image files that fail to decode, are counted. Files stored under
 * an order number are renamed back to their real names, plain-named files are moved to or replaced
 * by their cached name, and files that belong to no entry are deleted. Progress follows the entry
 * index and then runs past entryLen for the leftover pass. The counts are left in FaChgPath's
 * gameDataCount and deletedCount. Activity parking in onPreExecute and its restoring in the finish
 * callbacks work as in DataTransferTask.
 */
package jp.co.alnovio.common;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class FileIndexTask extends AsyncTask implements DialogInterface.OnCancelListener {
	private WeakReference activityRef;
	private WeakReference<FaChgPath> pathRef;
	/**
	 * Data-folder names not yet claimed by an entry; each entry removes its own file, and whatever
	 * remains is checked in the final pass.
	 */
	private List pendingFiles;
	private String dataDir;

	public FileIndexTask(FaChgPath faChgPath) {
		this.pathRef = new WeakReference(faChgPath);
		this.dataDir = new StringBuilder(String.valueOf(GameDataManager.dataDir)).append("data/").toString();
	}

    /**
     * Always returns 0; the outcome lives only in the counters on FaChgPath.
     */
    private Integer checkFiles() {
        int match = 0;
		File dir = new File(this.dataDir);
		this.pendingFiles = new ArrayList();
		// File.list() returns null if the folder is missing or unreadable; then no file is collected.
		String names[] = dir.list();
		for (int i = 0; names != null && i < names.length; i++) {
			// Subfolders and disk.id never become candidates, so they are neither counted nor
			// deleted.
			if (!new File(new StringBuilder(String.valueOf(dataDir)).append(names[i]).toString()).isDirectory() && !names[i].equals("disk.id")) {
				pendingFiles.add(names[i]);
			}
		}
		FaChgPath faChgPath = pathRef.get();
		// The bar's maximum is the number of data files found.
		faChgPath.fileTotal = pendingFiles.size();
		faChgPath.gameDataTotal = pendingFiles.size();
		pathRef.get().gameDataCount = 0;
		pathRef.get().deletedCount = 0;
		pathRef.get().progressDialog.setMax(pathRef.get().fileTotal);
		pathRef.get().progressDialog.setProgress(0);
		// Set to 3 for the scan; both finish callbacks mask it back with & 2.
		DownloadService.fileAccessFlags = 3;
		int entryLen = GameDataManager.fileEntries.length;
		for (int i = 0; i < entryLen; i++) {
			if(isCancelled()) {
				// The -1 goes straight to setProgress in onProgressUpdate.
				publishProgress(new Integer[] { -1 });
				return 0;
			}
			boolean ok = true;
			byte bytes[] = GameDataManager.readFile(GameDataManager.fileEntries[i].fileName);
			if (bytes == null) {
				(pathRef.get()).gameDataCount++;
				ok = false;
			} else if (GameDataManager.fileEntries[i].fileName.endsWith(".jpg") || GameDataManager.fileEntries[i].fileName.endsWith(".png")) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
				if (bmp == null) {
					GameDataManager.logReadError(GameDataManager.fileEntries[i].fileName);
					(pathRef.get()).gameDataCount++;
					ok = false;
				}
			}
			if (ok) {
				if (GameDataManager.fileEntries[i].order != 0) {
					// stored under its order number: move it back to its real name
					int order = GameDataManager.fileEntries[i].order;
					File orderFile = new File(new StringBuilder(String.valueOf(dataDir)).append(order).toString());
					// If the first rename fails, the entry is left as it was. Otherwise order is
					// cleared before the re-read and writeEntry. If the bytes differ or writeEntry
					// fails, the file is renamed back and the old order restored; if that rename
					// also fails, the entry counts in gameDataCount.
					if (orderFile.renameTo(new File(new StringBuilder(String.valueOf(dataDir)).append(GameDataManager.fileEntries[i].fileName).toString()))) {
						GameDataManager.fileEntries[i].order = 0;
						byte check[] = GameDataManager.readFile(GameDataManager.fileEntries[i].fileName);
						if (check == null || !Arrays.equals(bytes, check) || !writeEntry(i)) {
							File namedFile = new File(new StringBuilder(String.valueOf(dataDir)).append(GameDataManager.fileEntries[i].fileName).toString());
							if (namedFile.renameTo(new File(new StringBuilder(String.valueOf(dataDir)).append(order).toString()))) {
								GameDataManager.fileEntries[i].order = order;
							} else {
								pathRef.get().gameDataCount++;
							}
						}
					}
				} else {
					File namedFile = new File(new StringBuilder(String.valueOf(dataDir)).append(GameDataManager.fileEntries[i].fileName).toString());
					String cachedName = GameDataManager.toCachedName(GameDataManager.fileEntries[i].fileName);
					// Only cached names ending in _ are handled. If the cached copy already
					// exists, the plain-named file is deleted and counted; otherwise it is renamed
					// to the cached name.
					if (cachedName.endsWith("_") && namedFile.exists()) {
						File cachedFile = new File(new StringBuilder(String.valueOf(dataDir)).append(cachedName).toString());
						if (cachedFile.exists()) {
							if (namedFile.delete()) {
								(pathRef.get()).deletedCount++;
							}
						} else {
							namedFile.renameTo(cachedFile);
						}
					}
				}
			}
			int index;
			// The file is taken out of pendingFiles under the name the entry now uses, order
			// number or cached name, so the final pass does not delete it.
			if (GameDataManager.fileEntries[i].order != 0) {
				index = pendingFiles.indexOf(String.valueOf(GameDataManager.fileEntries[i].order));
			} else {
				index = pendingFiles.indexOf(GameDataManager.toCachedName(GameDataManager.fileEntries[i].fileName));
			}
			if (index >= 0) {
				pendingFiles.remove(index);
			}
			publishProgress(new Integer[] { i });
		}
		// delete leftover files that belong to no index entry
		int checked = 0;
		// Walks pendingFiles backwards. Progress carries on after the entries, so with 50 entries
		// the first leftover shows as 51.
		for (int i = pendingFiles.size() - 1; i >= 0; i--) {
			int order;
			try {
				// Numeric names are matched against order numbers, other names against file names;
				// match equals entryLen only when nothing matched.
				order = Integer.parseInt((String) pendingFiles.get(i));
				for (match = 0; match < entryLen; match++)
					if (order == GameDataManager.fileEntries[match].order)
						break;
			} catch (NumberFormatException exception) {
				String name = (String) pendingFiles.get(i);
				for (match = 0; match < entryLen; match++) {
					if (name.equals(GameDataManager.fileEntries[match].fileName)) {
						break;
					}
				}
			}
			// A name that matches no order number and no file name is deleted. A failed delete is
			// only left uncounted.
			if (match == entryLen) {
				File leftover = new File((new StringBuilder(String.valueOf(dataDir))).append((String) pendingFiles.get(i)).toString());
				if (leftover.delete()) {
					pathRef.get().deletedCount++;
				}
			}
			checked++;
			publishProgress(new Integer[] { entryLen + checked });
		}
		return 0;
    }

    /**
     * Patches record i into the file list buffer and writes file.lst; with no buffer yet it is
     * first built from the header and every entry.
     */
    private static boolean writeEntry(int i) {
        if (GameDataManager.fileListBuffer == null) {
            // 10-byte header followed by one 58-byte record per entry
            byte[] buffer = new byte[(GameDataManager.fileEntries.length * 58) + 10];
            GameDataManager.fileListBuffer = buffer;
            GameDataManager.writeTimestamp(buffer, GameDataManager.dataVersion);
            GameDataManager.writeEntryCount(buffer, (short) GameDataManager.fileEntries.length);
            for (int j = 0; j < GameDataManager.fileEntries.length; j++) {
                // If any record fails, the half-built buffer is dropped, so the next call starts
                // over.
                if (!GameDataManager.writeFileList_p(j, false, null)) {
                    GameDataManager.fileListBuffer = null;
                    return false;
                }
            }
        }
        // Once the buffer exists, only record i is written with the true flag.
        return GameDataManager.writeFileList_p(i, true, null);
    }

    @Override
    protected final Object doInBackground(Object objects[]) {
        return checkFiles();
    }

    /**
     * Cancels with interruption. checkFiles returns at its next entry check, and onCancelled then
     * shows 102002.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        cancel(true);
    }

    @Override
    protected final void onCancelled() {
        // Keeps only the bit with value 2 of the 3 set during the scan.
        DownloadService.fileAccessFlags &= 2;
        FaChgPath faChgPath = pathRef.get();
        if (faChgPath != null) {
            faChgPath.progressDialog.dismiss();
            faChgPath.showDialog(102002);
        }
        FaChgPath.setCurrentActivity((OHActivity) activityRef.get());
    }

    @Override
    protected final void onPostExecute(Object result) {
        DownloadService.fileAccessFlags &= 2;
        FaChgPath faChgPath = pathRef.get();
        if (faChgPath != null) {
            faChgPath.progressDialog.dismiss();
            // Always shows 102001, whatever the counters hold.
            faChgPath.showDialog(102001);
        }
        FaChgPath.setCurrentActivity((OHActivity) activityRef.get());
    }

    @Override
    protected final void onPreExecute() {
        // Parked for the task's duration and restored by both finish callbacks.
        activityRef = new WeakReference<OHActivity>(FaChgPath.getCurrentActivity());
        FaChgPath.setCurrentActivity(null);
        pathRef.get().showDialog(102000);
    }

    @Override
    protected final void onProgressUpdate(Object[] values) {
        Integer[] status = (Integer[]) values;
        FaChgPath faChgPath = pathRef.get();
        if (faChgPath != null) {
            // Every published value is passed straight to setProgress, including -1 on cancel and
            // positions past the maximum.
            faChgPath.progressDialog.setProgress(status[0]);
        }
    }
}
