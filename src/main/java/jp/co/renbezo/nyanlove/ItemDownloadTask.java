/*
 * Redeems a code typed into CodeInput. It asks the server which item the code gives, downloads and
 * stores that item's file unless it is already unlocked, records the unlock, and maps the outcome
 * to a dialog. downloadItem runs on the worker thread and returns a status integer, and
 * onPostExecute runs on the UI thread and chooses the dialog from that status. verifyAndStore
 * writes into GameDataManager's shared static index (fileEntries and fileListBuffer). When the
 * file is new it inserts a sorted entry, and it puts the old array back if the write fails. The
 * activity is held only weakly, so the task does not keep it alive.
 */
package jp.co.renbezo.nyanlove;

import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import jp.co.alnovio.common.DownloadService;

final class ItemDownloadTask extends AsyncTask {
	WeakReference inputRef;
	
	ItemDownloadTask(CodeInput input) {
		inputRef = new WeakReference(input);
	}

	/**
	 * Status codes: 0 means stored and unlocked, 1 means already unlocked, and -1 means cancelled.
	 * -2 means no account name, -4 an empty reply and -5 a failed request. -6, -7 and -8 stand for
	 * server replies -1, -2 and anything else. -9 means the store failed, -10 means the download
	 * threw, and -11 means the unlock merge failed.
	 */
	private Integer downloadItem(String... params) {
		Integer result;
		if (this.isCancelled()) {
			result = -1;
		} else {
			String uid;
			// A non-null lastError is used directly as the query suffix in place of "&uid=" plus
			// the account names.
			if (jp.co.alnovio.common.GameDataManager.lastError != null) {
				uid = jp.co.alnovio.common.GameDataManager.lastError;
			} else {
				uid = jp.co.alnovio.common.GameDataManager.getAccountNames();
				if (uid == null) {
					return -2;
				}
				uid = "&uid=" + uid;
			}
			byte[] buffer;
			try {
				// params[0] is the code. A null or empty body is reported as -4, and any exception
				// as -5.
				buffer = DownloadService.httpGetWithRetry(new StringBuilder("https://content.example/app/getdata.php?").append("type=t&mode=item&code=").append(params[0]).append(uid).toString(), false);
				if (buffer == null || buffer.length == 0) {
					return -4;
				}
			} catch (Exception e) {
				return -5;
			}
			String reply = new String(buffer);
			// A reply that starts with '-' is a server error number. For example, "-2" maps to -7.
			if (reply.startsWith("-")) {
				int err = Integer.parseInt(reply);
				if (err == -1) {
					result = -6;
				} else if (err == -2) {
					result = -7;
				} else {
					result = -8;
				}
			} else {
				// Otherwise the reply is comma-separated into item id, reward key, file name and
				// file size. For example, "12,AB,x.dat,4096" gives mid 12, fileName x.dat and size
				// 4096, and "AB" is passed to findRewardId.
				String[] fields = new String(buffer).split(",");
				
				int mid = Integer.parseInt(fields[0]);
				int code = CodeInput.findRewardId(fields[1]);
				String fileName = fields[2];
				long size = Long.parseLong(fields[3]);
				
				// A non-negative checkUnlocked result means the item is already usable, so nothing is
				// downloaded.
				if (jp.co.alnovio.common.GameDataManager.checkUnlocked(code) >= 0) {
					result = 1;
				} else {
					try {
						buffer = DownloadService.httpGet(new StringBuilder("https://content.example/app/getdata.php?").append("type=t&mode=dl&fn=").append(fileName).append("&mid=").append(mid).toString());
			            // fileAccessFlags is set to 3 only around the store; every exit path masks it
			            // back with &= 2.
			            DownloadService.fileAccessFlags = 3;
						// verifyAndStore returns false only when the data could not be written or
						// indexed, which is reported as -9.
						if (!verifyAndStore(fileName, size, buffer)) {
				            DownloadService.fileAccessFlags &= 2;
							return -9;
						}
			            DownloadService.fileAccessFlags &= 2;
					} catch (Exception e) {
			            DownloadService.fileAccessFlags &= 2;
						return -10;
					}
					
					// mergeUnlocked takes an array, so the single code is wrapped in a one-element
					// array.
					int[] unlockCodes = new int[1];
					unlockCodes[0] = code;
					// A failed merge reports -11 even though the file is already stored.
					if (!jp.co.alnovio.common.GameDataManager.mergeUnlocked(unlockCodes)) {
						result = -11;
					} else {
						result = 0;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns true at once when a stored copy already equals data. Otherwise it writes data at the
	 * file's index slot, adding a sorted index entry when the name is new, and reports whether the
	 * write and the index update both succeeded.
	 */
	private static boolean verifyAndStore(String fileName, long fileSize, byte[] data) {
		boolean stored = false;
		int index = -1;
		jp.co.alnovio.common.GameDataManager gameManager;
		try {
			// Opening a file that is not in storage throws FileNotFoundException, which leaves
			// gameManager null and leads to the index lookup below. Any other failure, including
			// running out of memory while reading, returns false.
			gameManager = new jp.co.alnovio.common.GameDataManager(fileName);
			byte[] currData = new byte[gameManager.available()];
			gameManager.read(currData);
			if (Arrays.equals(data, currData)) {
				return true;
			}
			// fileind is the slot of the existing entry, which is reused as the write index.
			index = gameManager.fileind;
		} catch (FileNotFoundException e) {
			gameManager = null;
		} catch (Exception | OutOfMemoryError e) {
			return stored;
		}
		IndexEntry[] original;
		if (gameManager == null) {
			// binary search for the position of the file in the sorted index
			int len = jp.co.alnovio.common.GameDataManager.fileEntries.length;
			int upper = len;
			index = 0;
			int probe = 0;
			while (true) {
				int cmp = jp.co.alnovio.common.GameDataManager.fileEntries[probe].fileName.compareTo(fileName);
				if (cmp == 0) {
					index = probe;
					break;
				}
				if (cmp < 0) {
					index = probe;
				} else {
					upper = probe;
				}
				// When the midpoint stops moving, index is the last entry below fileName, so index
				// + 1 is the insertion point (0 when fileName sorts before entry 0).
				int next = (index + upper) / 2;
				// For example, with names a, c, e and fileName d, the probes go 0, 1, 2, 1. The
				// midpoint then stays at 1 with c below d, so index becomes 2 and d goes in before
				// e.
				if (next == probe) {
					if (cmp < 0) index++;
					break;
				}
				probe = next;
			}
			// When the name is already indexed but its file was missing, the existing slot is
			// reused and the array is left as it is.
			if (index < len && jp.co.alnovio.common.GameDataManager.fileEntries[index].fileName.equals(fileName)) {
				original = null;
			} else {
				// The copy is one entry longer and shifts the entries from index onward up by one,
				// which keeps the array sorted by name.
				IndexEntry[] entries = new IndexEntry[len + 1];
				System.arraycopy(jp.co.alnovio.common.GameDataManager.fileEntries, 0, entries, 0, index);
				System.arraycopy(jp.co.alnovio.common.GameDataManager.fileEntries, index, entries, index + 1, len - index);
				IndexEntry newEntry = new IndexEntry();
				newEntry.fileName = fileName;
				newEntry.size = fileSize;
				newEntry.tag = "        ";
				// The suffix is the last four characters of the name, for example ".dat" from
				// "x.dat".
				newEntry.suffix = fileName.substring(fileName.length() - 4);
				newEntry.loaded = false;
				newEntry.fileKey = new byte[8];
				entries[index] = newEntry;
				// original keeps the previous array, so a failed write can put it back. When it is
				// null, nothing was inserted and there is nothing to undo.
				original = jp.co.alnovio.common.GameDataManager.fileEntries;
				jp.co.alnovio.common.GameDataManager.fileEntries = entries;
			}
		} else {
			original = null;
		}
		try {
			// On a false result or an exception, an inserted entry is rolled back by putting the
			// original array back in place.
			if (!jp.co.alnovio.common.GameDataManager.writeFile(data, index)) {
				if (original != null) {
					jp.co.alnovio.common.GameDataManager.fileEntries = original;
				}
			} else {
				// build the index table on first use, and rebuild it when an entry was inserted
				if (jp.co.alnovio.common.GameDataManager.fileListBuffer == null || original != null) {
					// Layout: 8-byte dataVersion, 2-byte entry count, then 58 bytes per entry,
					// little-endian.
					jp.co.alnovio.common.GameDataManager.fileListBuffer = new byte[jp.co.alnovio.common.GameDataManager.fileEntries.length * 58 + 10];
					ByteBuffer buffer = ByteBuffer.wrap(jp.co.alnovio.common.GameDataManager.fileListBuffer);
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					buffer.putLong(jp.co.alnovio.common.GameDataManager.dataVersion);
					buffer.putShort((short)jp.co.alnovio.common.GameDataManager.fileEntries.length);
					for (int i = 0; i < jp.co.alnovio.common.GameDataManager.fileEntries.length; ++i) {
						// Fills each entry's record through writeFileList_p with false. The stored
						// entry is then passed again with true below.
						jp.co.alnovio.common.GameDataManager.writeFileList_p(i, false, null);
					}
				}
				jp.co.alnovio.common.GameDataManager.writeFileList_p(index, true, null);
				stored = true;
			}
		} catch (Exception | OutOfMemoryError e) {
			if (original != null) {
				jp.co.alnovio.common.GameDataManager.fileEntries = original;
			}
		}
		return stored;
	}
	
	@Override
	protected final Object doInBackground(Object... params) {
		// params[0] is the code string that was passed to execute.
		return downloadItem((String[])params);
	}

	@Override
	protected final void onPostExecute(Object result) {
		// caller is null once the activity is collected; then no dialog is shown.
		Integer code = (Integer)result;
		// caller is null once the activity has been collected, and in that case no dialog is
		// shown.
		CodeInput caller = (CodeInput) inputRef.get();
		if (caller == null) {
			return;
		}
		// Dialog 130001 is removed before the result dialog is shown.
		caller.removeDialog(130001);
		// Codes -4, -5, -8, -10 and -11 have no case of their own and fall through to dialog 100.
		switch (code) {
		case -9:
			caller.showDialog(130008);
			break;
		case -7:
			caller.showDialog(130006);
			break;
		case -6:
			caller.showDialog(130005);
			break;
		case -3:
			caller.showDialog(130009);
			break;
		case -2:
			caller.showDialog(130007);
			break;
		case -1:
			caller.showDialog(130004);
			break;
		case 0:
			caller.showDialog(130002);
			break;
		case 1:
			caller.showDialog(130003);
			break;
		default:
			caller.showDialog(100);
			break;
		}
	}
}
