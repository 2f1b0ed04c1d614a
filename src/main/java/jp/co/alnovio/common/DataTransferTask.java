/*
 * Moves the game's data files and save files from GameDataManager.dataDir to a package-named
 * folder under GameDataManager.destinationRoot in a background AsyncTask driven by a FaChgPath
 * screen. transferData copies each index entry's file and verifies it by reading it back. It then
 * copies the nyl-numbered .SAV/.SCT saves, renumbering on name clashes, copies disk.id, rewrites
 * the file list through GameDataManager.writeFileList_p, commits the new root to shared
 * preferences and deletes the old files. Progress values below 10000 move FaChgPath's progress
 * bar; larger ones open a dialog, and the worker then waits while FaChgPath.busy stays true.
 * onPreExecute parks the current activity, and onPostExecute or onCancelled restores it and shows
 * the result dialog.
 */
package jp.co.alnovio.common;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.renbezo.nyanlove.IndexEntry;

final class DataTransferTask extends AsyncTask implements DialogInterface.OnCancelListener {
	/**
	 * Set in onPreExecute to the activity that was current before the task; both finish callbacks
	 * hand it back to FaChgPath.setCurrentActivity.
	 */
	private WeakReference activityRef;
	/**
	 * transferData reads and updates the totals, the failure counters and the busy flag on this
	 * FaChgPath.
	 */
	private WeakReference<FaChgPath> pathRef;

	/**
	 * Source data folder: the data subfolder of the current dataDir, ending in a slash so that
	 * names can be appended.
	 */
	private String dataDir;
	/**
	 * Target data folder under destinationRoot, also ending in a slash.
	 */
	private String saveDir;

	public DataTransferTask(FaChgPath faChgPath) {
		this.pathRef = new WeakReference(faChgPath);
		this.dataDir = new StringBuilder(String.valueOf(GameDataManager.dataDir)).append("data/").toString();
		this.saveDir = new StringBuilder(String.valueOf(GameDataManager.destinationRoot)).append("/jp.co.renbezo.nyanlove/data/").toString();
		// Created up front because copyFile opens FileOutputStreams straight into this folder, and
		// those do not create parent folders.
		File saveFile = new File(this.saveDir);
		if (!saveFile.isDirectory()) {
			saveFile.mkdirs();
		}
	}

	/**
	 * Runs the whole move and returns the status that onPostExecute shows as a dialog. It returns
	 * 102002 on cancel, 102104 or 102105 when disk.id, the file list or the preference commit
	 * fails, and 0 when cancelled at the final confirmation. Otherwise it returns 102102 or
	 * 102107, depending on whether both old folders could be removed.
	 */
	private Integer transferData() {
		(pathRef.get()).progressDialog.setMax(pathRef.get().fileTotal);
		(pathRef.get()).progressDialog.setProgress(0);
		// lstIndex mirrors fileEntries one to one. Its copies go into the new file list and reach
		// fileEntries only after the preference commit succeeds, so an earlier failure leaves the
		// live entries untouched.
		int len = GameDataManager.fileEntries.length;
		IndexEntry lstIndex[] = new IndexEntry[len];
		for (int i = 0; i < len; i++) {
			// Cancel is polled once per entry, and files already copied stay where they are.
			if (isCancelled()) {
				return 102002;
			}
			IndexEntry newEntry = new IndexEntry();
			IndexEntry srcEntry = GameDataManager.fileEntries[i];
			lstIndex[i] = newEntry;
			newEntry.fileName = srcEntry.fileName;
			newEntry.tag = srcEntry.tag;
			newEntry.suffix = srcEntry.suffix;
			newEntry.size = srcEntry.size;
			// In the new folder every file is stored under its cached name, never under an order
			// number.
			newEntry.order = 0;
			newEntry.storedSize = srcEntry.storedSize;
			newEntry.fileKey = srcEntry.fileKey;
			newEntry.loaded = srcEntry.loaded;
			boolean isCopied = true;
			byte src[] = null;
			int srcLen = 0;
			try {
				GameDataManager.logCaller(GameDataManager.fileEntries[i].fileName);
				// The entry is first read whole from its current place. srcLen comes from
				// available(), and a short read marks the entry as failed.
				GameDataManager gameFile = new GameDataManager(GameDataManager.fileEntries[i].fileName);
				srcLen = gameFile.available();
				src = new byte[srcLen];
				boolean isRead = gameFile.read(src) == srcLen;
				gameFile.close();
				if (isRead) {
					String srcFileName = GameDataManager.toCachedName(GameDataManager.fileEntries[i].fileName);
					String dstFileName = srcFileName;
					File srcFile;
					// An entry with order 0 lives under its cached name, falling back to the plain
					// file name if no cached file exists. Any other entry is stored under its
					// order number as the file name.
					if (GameDataManager.fileEntries[i].order == 0) {
						srcFile = new File(this.dataDir + srcFileName);
						if ( ! srcFile.exists()) {
							srcFile = new File(this.dataDir + GameDataManager.fileEntries[i].fileName);
						}
					} else {
						srcFile = new File(this.dataDir + GameDataManager.fileEntries[i].order);
					}
					File dstFile = new File(this.saveDir + dstFileName);
					if (copyFile(srcFile, dstFile)) {
						// copyFile has already given dstFile the source's modification time, so
						// this keeps the original time.
						newEntry.timestamp = dstFile.lastModified();
						// read the entry back from the new location and compare
						GameDataManager copiedFile = new GameDataManager(GameDataManager.fileEntries[i].fileName, (byte) 0);
						// The entry passes only when the re-read length equals srcLen and every
						// byte equals the first read.
						if (srcLen == copiedFile.available()) {
							byte bytes[] = new byte[srcLen];
							if (copiedFile.read(bytes) != srcLen)
								isCopied = false;
							copiedFile.close();
							if (!Arrays.equals(src, bytes)) {
								isCopied = false;
							}
						} else {
							copiedFile.close();
							isCopied = false;
						}
					} else {
						isCopied = false;
					}
				} else {
					isCopied = false;
				}
			} catch (Exception ex) {
				isCopied = false;
			}

			// A failed entry is counted and its copied record gets loaded = true. The move goes
			// on, and the count later raises the 102103 dialog.
			if (!isCopied) {
				(pathRef.get()).gameDataCount++;
				newEntry.loaded = true;
			}
			// An entry index is below 10000, so onProgressUpdate treats it as a bar position.
			publishProgress(new Integer[] { i });
		}
		// Saves lie directly in the old dataDir, not in its data subfolder. nyl012.SAV is kept as
		// 012.SAV because "012" parses, while nylA.SAV fails parseInt and is skipped.
		File folder = new File(GameDataManager.dataDir);
		List saves = new ArrayList();
		String files[] = folder.list();
		for (int j = 0; j < files.length; j++) {
			String name = files[j];
			if (name.startsWith("nyl") && (name.endsWith(".SAV") || name.endsWith(".SCT"))) {
				try {
					String saveName = name.substring(3);
					Integer.parseInt(saveName.substring(0, saveName.length() - 4));
					saves.add(saveName);
				} catch (Exception ex) {
				}
			}
		}
		if (saves.size() > 0) {
			(pathRef.get()).fileTotal = (pathRef.get().saveDataTotal = saves.size());
			publishProgress(new Integer[] { Integer.valueOf(102101) });
			for (int j = 0; j < saves.size(); j++) {
				if(isCancelled()) {
					return 102002;
				}
				String saveName = (String) saves.get(j);
				File srcFile = new File((new StringBuilder(String.valueOf(GameDataManager.dataDir))).append("nyl").append(saveName).toString());
				File dstFile = new File((new StringBuilder(String.valueOf(GameDataManager.destinationRoot))).append("/jp.co.renbezo.nyanlove/nyl").append(saveName).toString());
			    boolean isCopied = false;
				// A save that is missing at the target is copied under its own name. An identical
				// one is skipped without a progress update, since continue jumps past
				// publishProgress.
				if ( ! dstFile.exists()) {
					isCopied = true;
				} else if (compareFiles(srcFile, dstFile)) {
					dstFile.setLastModified(srcFile.lastModified());
					continue;
				} else {
					// look for a free save number in both the old and the new folder
					String suffix = saveName.substring(saveName.length() - 4);
					String originalName = saveName.substring(0, saveName.length() - 4);
					int num = Integer.parseInt(originalName);
					int tempNum = num;
					boolean isExists;
					do {
						tempNum++;
						if (tempNum == 1000) {
							tempNum = 1;
						}
						String name = String.format("nyl%03d", Integer.valueOf(tempNum));
						dstFile = new File((new StringBuilder(String.valueOf(GameDataManager.dataDir))).append(name).append(suffix).toString());
						isExists = dstFile.exists();
						if (!isExists) {
							dstFile = new File((new StringBuilder(String.valueOf(GameDataManager.destinationRoot))).append("/jp.co.renbezo.nyanlove/").append(name).append(suffix).toString());
							isExists = dstFile.exists();
						}
					} while (isExists && tempNum != num);
					// Back at the starting number means every number is taken, so the save counts
					// as failed and is not copied.
					if (tempNum != num) {
						isCopied = true;
					} else {
						(pathRef.get()).saveDataCount++;
						isCopied = false;
					}
				}
				// copyFile gives false on an I/O error or when the copy does not compare equal;
				// either way the save counts in saveDataCount.
				if (isCopied && !copyFile(srcFile, dstFile)) {
					(pathRef.get()).saveDataCount++;
				}
				publishProgress(new Integer[] { j });
			}
		}
		(pathRef.get()).busy = false;
		// If any game or save file failed, dialog 102103 is raised and the move goes on only once
		// busy is false again. Cancelling there returns 102002.
		if ((pathRef.get()).saveDataCount > 0 || (pathRef.get()).gameDataCount > 0) {
			(pathRef.get()).busy = true;
			publishProgress(new Integer[] { 102103 });
			// wait until the dialog clears the busy flag
			while ((pathRef.get()).busy) {
				if(isCancelled()) {
					return 102002;
				}
			}
		}
		// disk.id is copied separately. Without it the move stops with 102104 before the file list
		// or the stored path change.
		File diskIdSource = new File(this.dataDir + "disk.id");
		File diskIdCopy = new File(this.saveDir + "disk.id");
		if (!copyFile(diskIdSource, diskIdCopy)) {
			return 102104;
		}
		// When no file list buffer exists, they are built first from the current entries so a failure
		// can fall back to them.
		byte[] bytes = GameDataManager.fileListBuffer;
		boolean isUninited = (bytes == null);
		if (isUninited) {
			// 10 header bytes plus 58 per entry; for example, 100 entries give 5810 bytes.
			bytes = new byte[(len * 58) + 10];
			GameDataManager.fileListBuffer = bytes;
			GameDataManager.writeTimestamp(bytes, GameDataManager.dataVersion);
			GameDataManager.writeEntryCount(bytes, (short) len);
			for (int i = 0; i < len; i++) {
				if (!GameDataManager.writeFileList_p(i, false, null)) {
					GameDataManager.fileListBuffer = null;
					return 102104;
				}
			}
		}
		// A new buffer of the same size takes the 10-byte header from the old one, and records are
		// then written from lstIndex. Only the call for the last record passes true, as writeEntry
		// does for its single write.
		GameDataManager.fileListBuffer = new byte[bytes.length];
		System.arraycopy(bytes, 0, GameDataManager.fileListBuffer, 0, 10);
		int ordinal = 0;
		for (; ordinal < len - 1; ordinal++) {
			if (!GameDataManager.writeFileList_p(ordinal, false, lstIndex)) {
				break;
			}
		}
		// On any failure, the old buffer is put back, or dropped if it was built here. With len 1
		// the loop is skipped and only the final call for ordinal 0 runs. With no entries, ordinal
		// 0 differs from -1 and the move fails with 102104.
		if (ordinal != len - 1 || !GameDataManager.writeFileList_p(ordinal, true, lstIndex)) {
			if (isUninited) {
				GameDataManager.fileListBuffer = null;
			} else {
				GameDataManager.fileListBuffer = bytes;
			}
			return 102104;
		}
		// The new root is stored under dlpath. Only after a successful commit are the live entries
		// and GameDataManager's paths switched.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FaChgPath.appContext);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("dlpath", GameDataManager.destinationRoot);
		// On a failed commit the old buffer comes back and writeFileList_p(-1, true, null) runs
		// with it. Success gives 102104 and failure gives 102105.
		if (!editor.commit()) {
			GameDataManager.fileListBuffer = bytes;
			int state = 102105;
			if (GameDataManager.writeFileList_p(-1, true, null)) {
				state = 102104;
			}
			if (isUninited) {
				GameDataManager.fileListBuffer = null;
			}
			return state;
		}
		// The copied index state becomes live: order 0, plus the timestamps and loaded flags
		// recorded in lstIndex.
		for (int i = 0; i < len; i++) {
			IndexEntry entry = GameDataManager.fileEntries[i];
			IndexEntry movedEntry = lstIndex[i];
			entry.order = 0;
			entry.timestamp = movedEntry.timestamp;
			entry.loaded = movedEntry.loaded;
		}
		// Kept because dataDir is pointed at the new folder below, while the save and folder
		// deletions still need the old path.
		String oldDir = GameDataManager.dataDir;
		GameDataManager.downloadPath = GameDataManager.storageRoot = GameDataManager.destinationRoot;
		GameDataManager.dataDir = GameDataManager.destinationRoot + "/jp.co.renbezo.nyanlove/";
		// this.dataDir still names the old data subfolder. Its plain files are deleted and each
		// result is logged; subfolders stay.
		File dataFolder = new File(this.dataDir);
		File dataFiles[] = dataFolder.listFiles();
		for (int i = 0; i < dataFiles.length; i++) {
			if (!dataFiles[i].isDirectory()) {
				boolean deleted = dataFiles[i].delete();
				GameDataManager.logMessage("FaChgPath", "b=" + deleted + ":lst=" + dataFiles[i].getPath());
			}
		}
		// Saves are removed from the old folder under their original names, including those copied
		// under a new number.
		for (int i = 0; i < saves.size(); i++) {
			File saveFile = new File((new StringBuilder(String.valueOf(oldDir))).append("nyl").append((String) saves.get(i)).toString());
			saveFile.delete();
		}
		File oldFolder = new File(oldDir);
		File oldFiles[] = oldFolder.listFiles();
		boolean isConfirmed = false;
		(pathRef.get()).busy = false;
		// Cancelling while the 102106 dialog is open returns 0 after resetting the bar, and no
		// remaining old file is deleted.
		for (int i = 0; i < oldFiles.length; i++) {
			if (!oldFiles[i].isDirectory()) {
				// ask once before deleting the remaining files in the old folder
				if (!isConfirmed) {
					(pathRef.get()).busy = true;
					publishProgress(new Integer[] { 102106 });
					while ((pathRef.get()).busy) {
						if (isCancelled()) {
							publishProgress(new Integer[] { 0 });
							return 0;
						}
					}
					isConfirmed = true;
				}
				oldFiles[i].delete();
			}
		}
		GameDataManager.logMessage("FaChgPath", "dir=" + oldFolder.getPath() + ":ddir=" + dataFolder.getPath());
		// File.delete removes a folder only when it is empty, so 102102 needs both old folders
		// emptied; otherwise the result is 102107.
		return (dataFolder.delete() && oldFolder.delete()) ? Integer.valueOf(102102) : Integer.valueOf(102107);
	}

    /**
     * Copies src to dst in blocks of up to 1000000 bytes, then checks the result with
     * compareFiles. It returns true only when the copy compares equal; any exception is logged and
     * gives false. The logCaller calls trace only the disk.id copy.
     */
    private static boolean copyFile(File src, File dst) {
        boolean copied = false;
        byte[] bytes = new byte[1000000];
        try {
        	if (src.getName().endsWith("disk.id")) GameDataManager.logCaller("st1");
			FileInputStream fileIn = new FileInputStream(src);
        	if (src.getName().endsWith("disk.id")) GameDataManager.logCaller("st2");
			FileOutputStream fileOut = new FileOutputStream(dst);
        	if (src.getName().endsWith("disk.id")) GameDataManager.logCaller("st3");
			// The length comes from available(). For example, with 2500000 the reads ask for
			// 1000000, 1000000 and then 500000 bytes.
			int length = fileIn.available();
        	if (src.getName().endsWith("disk.id")) GameDataManager.logCaller("st3:" + length);
			int offset = 0;
			while (offset < length) {
				int delta;
				if (length - offset > 1000000)
					delta = fileIn.read(bytes, 0, 1000000);
				else
					delta = fileIn.read(bytes, 0, length - offset);
				if (delta == 0)
					break;
				fileOut.write(bytes, 0, delta);
				offset += delta;
			}
        	if (src.getName().endsWith("disk.id")) GameDataManager.logCaller("st4");
			fileIn.close();
        	if (src.getName().endsWith("disk.id")) GameDataManager.logCaller("st5");
			fileOut.close();
        	if (src.getName().endsWith("disk.id")) GameDataManager.logCaller("st6");
        	if (src.getName().endsWith("disk.id")) GameDataManager.logCaller("before disk.id compare");
			// The copy counts only if compareFiles finds the same bytes and the same length.
			if (compareFiles(src, dst)) {
				dst.setLastModified(src.lastModified());
				copied = true;
			}
		} catch (Exception ex) {
        	GameDataManager.logException(ex);
		}
        return copied;
    }

    /**
     * Compares in 1000000-byte blocks up to src's available() length, which dst must have too; on
     * a match it also copies the modification time.
     */
    private static boolean compareFiles(File src, File dst) {
        boolean matched = false;
		try {
			FileInputStream fileIn1 = new FileInputStream(src);
			FileInputStream fileIn2 = new FileInputStream(dst);
			byte[] buf1 = new byte[1000000];
			byte[] buf2 = new byte[1000000];
			int length = fileIn1.available();
			int offset = 0;
			while (offset < length) {
				int count;
				if (length - offset > 1000000) {
					count = fileIn1.read(buf1, 0, 1000000);
				} else {
					count = fileIn1.read(buf1, 0, length - offset);
					// Zero-filling past count keeps bytes from an earlier block out of the
					// whole-buffer Arrays.equals.
					Arrays.fill(buf1, count, 1000000, (byte) 0);
				}
				// dst must give exactly count bytes for each block. A short read leaves offset
				// below length, so the files do not match.
				if (count == 0 || fileIn2.read(buf2, 0, count) != count) {
					break;
				}
				Arrays.fill(buf2, count, 1000000, (byte) 0);
				if (!Arrays.equals(buf1, buf2)) {
					break;
				}
				offset += count;
			}
			fileIn1.close();
			fileIn2.close();
			// dst's full size must also equal length, so a dst with a matching prefix but extra
			// bytes does not match; for example, a 10-byte src against a 12-byte dst fails here.
			if (offset == length && dst.length() == length) {
				dst.setLastModified(src.lastModified());
				matched = true;
			}
		} catch (Exception ex) {
			GameDataManager.logError(ex);
		}
		return matched;
	}

    /**
     * The parameters are ignored, and the Integer status becomes the result passed to
     * onPostExecute.
     */
    @Override
    protected final Object doInBackground(Object objects[]) {
        return transferData();
    }

	/**
	 * Cancels with interruption. transferData polls isCancelled in its loops, and AsyncTask then
	 * calls onCancelled instead of onPostExecute.
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		cancel(true);
	}

	@Override
	protected final void onCancelled() {
		// Clears every bit except the one with value 2; FileIndexTask sets the flags to 3 while it
		// scans.
		DownloadService.fileAccessFlags &= 2;
		FaChgPath path = pathRef.get();
		if (path != null) {
			path.progressDialog.dismiss();
			path.showDialog(102002);
		}
		// The activity parked in onPreExecute is restored even when the FaChgPath is gone.
		FaChgPath.setCurrentActivity((OHActivity) activityRef.get());
	}

	@Override
	protected final void onPostExecute(Object result) {
		// This is the status code from transferData, shown as a dialog id.
		int status = ((Integer) result).intValue();
		DownloadService.fileAccessFlags &= 2;
		FaChgPath path = pathRef.get();
		if (path != null) {
			path.progressDialog.dismiss();
			path.showDialog(status);
		}
		FaChgPath.setCurrentActivity((OHActivity) activityRef.get());
	}

	@Override
	protected final void onPreExecute() {
		// The current activity is parked and cleared for the task's duration, and both finish
		// callbacks put it back.
		this.activityRef = new WeakReference(FaChgPath.getCurrentActivity());
		FaChgPath.setCurrentActivity(null);
		(pathRef.get()).showDialog(102000);
	}

	/**
	 * 102101 switches the bar to the save phase with fileTotal as the new maximum. Other values of
	 * 10000 or more open that dialog id, and smaller values are bar positions, so
	 * publishProgress(5) sets progress 5.
	 */
	@Override
	protected final void onProgressUpdate(Object[] progress) {
		Integer[] status = (Integer[]) progress;
		FaChgPath path = pathRef.get();
		if (path == null) {
			return;
		} else if (status[0].intValue() == 102101) {
			path.progressDialog.setMax(path.fileTotal);
			path.progressDialog.setMessage("セーブデータの転送 ...");
		} else if (status[0].intValue() >= 10000) {
			path.showDialog(status[0].intValue());
		} else {
			path.progressDialog.setProgress(status[0].intValue());
		}
	}
}
