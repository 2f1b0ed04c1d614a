/*
 * Runs an Android service that keeps a set of game data files in step with a server and reports
 * progress. fetchVersion reads the server's data version into serverTime, and fetchList merges the
 * server file list into the shared GameDataManager.fileEntries index. checkEntries and
 * rebuildIndex tidy that index and compute name-block boundaries, and downloadAndVerify repeats
 * downloadFiles and verifyFiles. The steps share instance fields such as serverTime, orderList and
 * the boundaries, and they report failure by returning false after setting state.
 */
package jp.co.alnovio.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Debug;
import android.os.IBinder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;


import jp.co.renbezo.nyanlove.R;
import jp.co.renbezo.nyanlove.main;
import jp.co.renbezo.nyanlove.IndexEntry;

public class DownloadService extends Service{
	/**
	 * Name of the old-index entry at entryIndex during the fetchList merge; null once the old
	 * index is exhausted or absent.
	 */
	private String currentName;
	
	/**
	 * Name parsed from the server list line at listPos; null after the last line.
	 */
	private String nextName;
	
	private int entryIndex;
	
	/**
	 * listData holds the raw server list, listText the same bytes as a String for indexOf
	 * searches, and listPos is the cursor used on both.
	 */
	private byte[] listData;
	private String listText;
	private int listPos;
	
	/**
	 * Routes a progress or status code to the user. With a current activity, the code goes to a
	 * dialog runnable on GameDataManager.handler and no notification is built. Otherwise one
	 * notification with id 1 is posted, so each call replaces the previous one.
	 */
	private void showProgress(final int value){
		// Completion clears the update marker even when the result goes to an activity.
		if(value == DL_PROG_COMPLETE){
			init.setUpdateMarker(false);
		}
		OHActivity theActivity = OHActivity.getCurrentActivity();
		if(theActivity != null){
			GameDataManager.handler.post(new DownloadErrorDialogRunnable(this, new Integer(value), theActivity));
			return;
		}
		final NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification not = null;
		CharSequence tickerText, contentText;
		boolean pop;
		if(value == DL_PROG_CHKVER){
			String title = appTitle + " ﾃﾞｰﾀﾀﾞｳﾝﾛｰﾄﾞ確認";
			progressTicks = 0;
			not = new Notification(R.drawable.icon_s, title, System.currentTimeMillis());
			tickerText = "ﾃﾞｰﾀﾀﾞｳﾝﾛｰﾄﾞ確認中";
			contentText = tickerText;
			pop = false;
		}else if(value == DL_PROG_COMPLETE){
			not = new Notification(R.drawable.icon_s, "ダウンロード完了", System.currentTimeMillis());
			tickerText = "ダウンロード完了";
			contentText = "ダウンロード完了：アプリを起動";
			pop = true;
		}else if(value > 0){
			progressTicks++;
			String dsp = appTitle + " 読込中";
			// Example: value 2501 with progressTicks 3 gives " 25%...". The modulo picks 0 to 3
			// dots, so after the reset in the version-check branch the dots cycle 1, 2, 3, 0.
			dsp += String.format("% 2d", value/100) + "%" + "...".substring(0, (progressTicks%4));
			CharSequence title = dsp.subSequence(0, dsp.length());
			not = new Notification(R.drawable.icon_s, title, System.currentTimeMillis());
			tickerText = title;
			// Drops the title and the following space, so the content line starts at the loading
			// text.
			contentText = dsp.subSequence(appTitle.length()+1, dsp.length());
			pop = false;
		}else if(value == DL_PROG_CHKSLOT_ERR){
			not = new Notification(R.drawable.icon_s, "メモリー不足エラー", System.currentTimeMillis());
			tickerText = "メモリー不足エラー";
			contentText = tickerText;
			pop = true;
		}else if(value == DL_PROG_SAVE_ERR){
			not = new Notification(R.drawable.icon_s, "ファイル保存エラー", System.currentTimeMillis());
			tickerText = "ファイル保存エラー";
			contentText = tickerText;
			pop = true;
		}else if(value == DL_PROG_DOWNLOAD_ERR){
			not = new Notification(R.drawable.icon_s, "ダウンロードエラー", System.currentTimeMillis());
			tickerText = "ダウンロードエラー";
			contentText = tickerText;
			pop = true;
		}else if(value == DL_PROG_NET_ERR){
			not = new Notification(R.drawable.icon_s, "ネット接続エラー", System.currentTimeMillis());
			tickerText = "ネット接続エラー";
			contentText = tickerText;
			pop = true;
		}else{
			not = new Notification(R.drawable.icon_s, "エラー", System.currentTimeMillis());
			tickerText = "エラー";
			contentText = tickerText;
			pop = true;
		}
		// Tapping the notification opens the main activity.
		Intent ndintent = new Intent(this, main.class);
		PendingIntent in = PendingIntent.getActivity(this, 0, ndintent, PendingIntent.FLAG_IMMUTABLE);
		not.setLatestEventInfo(getApplicationContext(), appTitle, contentText, in);
		//flags
		if(!pop){
			not.flags = Notification.FLAG_ONGOING_EVENT;
		}
		mgr.notify(1, not);
	}
	
	/**
	 * Static entry to showProgress for callers holding a service reference.
	 */
	static void notifyProgress(DownloadService service, int value){
		service.showProgress(value);
	}
	
	/**
	 * Asks the server for its data version and stores it in serverTime. Returns false after
	 * setting state: NET_CONNECT when the request throws, and DOWNLOAD for no body, an empty body
	 * or a body that is not a decimal long.
	 */
	final boolean fetchVersion(){
		// Each unlocked check appends codes. Example: with only 10100 and 10300 unlocked this
		// gives ",1,3", and the leading-comma strip below turns it into "&snr=1,3".
		int pickup = GameDataManager.checkUnlocked(10000);
		if(pickup >= 0) snrParam += ",1,2,3,4,5";
		pickup = GameDataManager.checkUnlocked(10100);
		if(pickup >= 0) snrParam += ",1";
		pickup = GameDataManager.checkUnlocked(10200);
		if(pickup >= 0) snrParam += ",2";
		pickup = GameDataManager.checkUnlocked(10300);
		if(pickup >= 0) snrParam += ",3";
		pickup = GameDataManager.checkUnlocked(10400);
		if(pickup >= 0) snrParam += ",4";
		pickup = GameDataManager.checkUnlocked(10500);
		if(pickup >= 0) snrParam += ",5";
		pickup = GameDataManager.checkUnlocked(10600);
		if(pickup >= 0) snrParam += ",1,2,3,4,5";
		if(snrParam.length() > 0){
			snrParam = "&snr=" + snrParam.substring(1);
		}
		byte[] data;
		try{
			// GameDataManager.lastError, when set, is appended to the query unchanged.
			data = httpGetWithRetry("https://data.example/getdata.php?" + queryPrefix + "mode=ver" + (GameDataManager.lastError == null ? "" : GameDataManager.lastError), true);
		}catch(Exception e){
GameDataManager.logException(e);
			state = ProgressStage.NET_CONNECT;
			return false;
		}
		if(data == null){
			state = ProgressStage.DOWNLOAD;
			return false;
		}
		if(data.length <= 0){
			state = ProgressStage.DOWNLOAD;
			return false;
		}
		try{
			serverTime = Long.parseLong(new String(data));
		}catch(NumberFormatException e){
			GameDataManager.logException(e);
			state = ProgressStage.DOWNLOAD;
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the index just past the first newline, which skips the header line; with no newline
	 * it returns data.length, leaving nothing to parse.
	 */
	private int skipListHeader(final byte[] data){
		int pos;
		for(pos=0; pos<data.length; pos++){
			if(data[pos] == '\n') return pos+1;
		}
		return pos;
	}
	
	/**
	 * Counts lines from sp to the end; a last line without a trailing newline still counts.
	 * Example: "a 1\nb 2" from 0 gives 2, and an sp at or past the end gives 0.
	 */
	private static int countLines(final byte[] data, int sp){
		int ln = 0;
		while(sp < data.length){
			ln++;
			while(sp < data.length){
				if(data[sp++] == '\n') break;
			}
		}
		return ln;
	}
	
	/**
	 * Set by checkEntries when the read-error record named any file; downloadAndVerify then
	 * verifies after each download round.
	 */
	boolean needRecheck = false;
		
	/**
	 * Brings GameDataManager.fileEntries in line with the server list. Returns true when the index
	 * is current or rebuilt, or false with state set. LOAD_LIST means the saved list file is to be
	 * used instead of fetching.
	 */
	final boolean fetchList(){
		listChanged = false;
		GameDataManager.logTrace("getList:" + serverTime + ":" + GameDataManager.dataVersion);
		
		// When no version is loaded yet, an existing file.lst is preferred over the network unless
		// reloadList forces a fetch.
		if(!reloadList && GameDataManager.dataVersion == 0){
			//既存のリストファイルがあればそれを使う
			File allDir = OHActivity.appContext.getFilesDir();
			File saveFile = new File(allDir, "file.lst");
			if(saveFile.exists()){
System.gc();
Runtime rt = Runtime.getRuntime();
GameDataManager.logTrace("DalvikTotal=" + rt.totalMemory() + ":DalvikFree=" + rt.freeMemory() + ":DalvikMax=" + rt.maxMemory()
+ ":NativeTotal=" + Debug.getNativeHeapSize() + ":NativeUsed=" + Debug.getNativeHeapAllocatedSize() + ":NativeFree=" + Debug.getNativeHeapFreeSize());
GameDataManager.flushLog();
				state = ProgressStage.LOAD_LIST;
				return false;
			}
		}
		// Cleared so a later call may use the saved file again.
		reloadList = false;

		// The version matches the server's: no list download takes place, and only orderList is
		// rebuilt from the nonzero order values.
		if(serverTime == GameDataManager.dataVersion){
			orderList = new ArrayList<Integer>();
			for(int i=0; i<GameDataManager.fileEntries.length; i++){
				if(GameDataManager.fileEntries[i].order != 0) orderList.add(GameDataManager.fileEntries[i].order);
			}
			return true;
		}
		try{
			listData = httpGetWithRetry("https://data.example/getdata.php?" + queryPrefix + "mode=list" + (GameDataManager.lastError == null ? "" : GameDataManager.lastError), true);
		}catch(Exception e){
			state = ProgressStage.NET_CONNECT;
			return false;
		}
		if(listData == null){
			state = ProgressStage.DOWNLOAD;
			return false;
		}
		// Each line after the header is read as a name, a space, a decimal size, a space, then an
		// 8-character tag.
		listPos = skipListHeader(listData);
		int lines = countLines(listData, listPos);
		listText = new String(listData);
GameDataManager.logCaller("listlen=" + listText.length() + ":" + listText);
		int nx = listText.indexOf(" ", listPos);
		nextName = listText.substring(listPos, nx);
		listPos = nx+1;
		// Starts the merge cursors: entryIndex and currentName walk the old index while listPos
		// and nextName walk the server lines. Matching names meet only if both are sorted by
		// String.compareTo.
		entryIndex = 0;
		currentName = GameDataManager.fileEntries == null ? null : GameDataManager.fileEntries[0].fileName;
		IndexEntry list[] = new IndexEntry[lines];
		orderList = new ArrayList<Integer>();
		for(int i=0; i<lines; i++){
			// A server name equal to the previous one is dropped and the target length shrinks by
			// one, which leaves unused slots at the end of list that are trimmed below.
			if(i > 0 && list[i-1].fileName.equals(nextName)){
				//重複ありは末尾追加でなく省略する
				lines--;
				i--;
				advanceListPos();
				continue;
			}
			
			int sp;
			long size;
			IndexEntry ti;
			int cmp;
			// cmp below zero means a server file the old index lacks, above zero an old entry the
			// server dropped, and zero the same file on both sides.
			if(currentName == null){
				cmp = -1;
			}else if(nextName == null){
				cmp = 1;
			}else{
				cmp = nextName.compareTo(currentName);
			}
			
			// An old entry that is not on the server is skipped, so it does not reach the new
			// index; i is held so the same server line is compared again.
			if(cmp > 0){
				//インデックスにあるがサーバーのリストに無いもの
				i--;
				advanceEntry();
				continue;
			}
			sp = listText.indexOf(" ", listPos);
			size = Long.parseLong(new String(listData, listPos, sp-listPos));
			if(cmp < 0){
				//インデックスに無い新しいファイル
				ti = new IndexEntry();
				ti.fileKey = new byte[8];
			}else{
				if(GameDataManager.fileEntries != null &&  GameDataManager.fileEntries[entryIndex].order != 0){
					orderList.add(GameDataManager.fileEntries[entryIndex].order);
				}
				if(GameDataManager.fileEntries != null && GameDataManager.fileEntries.length > entryIndex && GameDataManager.fileEntries[entryIndex] != null){
					GameDataManager.logAdvance(GameDataManager.fileEntries[entryIndex].fileName, "nFtm=" + size + ":ftime=" + GameDataManager.fileEntries[entryIndex].size);
				}
				// Unchanged size: the old entry, with its stored state, is reused as it is and
				// both cursors move on.
				if(size == GameDataManager.fileEntries[entryIndex].size){
					ti = GameDataManager.fileEntries[entryIndex];
					list[i] = ti;
GameDataManager.logAdvance(GameDataManager.fileEntries[entryIndex].fileName, "i1=" + i + ":ssize=" + ti.storedSize);
					advanceEntry();
					advanceListPos();
					continue;
				}
				// Size changed: a new entry replaces the old one, keeping its order and key.
				ti = new IndexEntry();
				ti.order = GameDataManager.fileEntries[entryIndex].order;
				ti.fileKey = GameDataManager.fileEntries[entryIndex].fileKey;
			}
			ti.fileName = nextName;
			ti.size = size;
			sp++;
			// The tag starts right after the space that ends the size field; downloadFiles sends
			// it as the auth parameter.
			ti.tag = new String(listData, sp, 8);
			// The suffix is the last four characters of the name, e.g. ".png".
			ti.suffix = nextName.substring(nextName.length() - 4, nextName.length());
			ti.loaded = false;
			list[i] = ti;
			advanceListPos();
			listChanged = true;
		}
		
		//ダウンロード対象ファイル数が変化していたらここで作り直す
		IndexEntry[] tlist;
		if(list.length > lines){
			tlist = new IndexEntry[lines];
			System.arraycopy(list, 0, tlist, 0, lines);
GameDataManager.logCaller("lenn=" + lines + ":" + list.length);
		}else{
			tlist = list;
		}
		
GameDataManager.logTrace("nFileListTime = mDlTime");
		// Version and index are replaced together, only after the whole merge finishes.
		GameDataManager.dataVersion = serverTime;
		GameDataManager.fileEntries = tlist;
		
		return true;
	}
	
	/**
	 * Moves the old-index cursor; past the end currentName becomes null, which makes every later
	 * server line compare as new.
	 */
	private void advanceEntry(){
		entryIndex++;
		if(entryIndex < GameDataManager.fileEntries.length){
			currentName = GameDataManager.fileEntries[entryIndex].fileName;
		}else{
			currentName = null;
		}
	}
	
	/**
	 * Logs the names and stored sizes of the first two entries when at least two exist.
	 */
	static void logEntries(final String head){
		if(GameDataManager.fileEntries != null && GameDataManager.fileEntries.length > 1 && GameDataManager.fileEntries[0] != null && GameDataManager.fileEntries[1] != null){
GameDataManager.logTrace(head + GameDataManager.fileEntries[0].fileName + ":" + GameDataManager.fileEntries[0].storedSize + ":"
 + GameDataManager.fileEntries[1].fileName + ":" + GameDataManager.fileEntries[1].storedSize);
		}
	}
	
	/**
	 * Skips to the start of the next server line and reads its name. listPos is left just after
	 * the name's space, where fetchList expects the size.
	 */
	private void advanceListPos(){
		listPos = listText.indexOf("\n", listPos) + 1;
		if(listPos >= listData.length){
			nextName = null;
		}else{
			int ni = listText.indexOf(" ", listPos);
			nextName = listText.substring(listPos, ni);
			listPos = ni + 1;
		}
	}
	
	/**
	 * Tidies the index and orderList in three passes: it merges adjacent same-name entries,
	 * applies the readerror record, then resolves order values held by more than one entry. It
	 * requires fileEntries to be non-null and orderList to be built by fetchList.
	 */
	static void checkEntries(DownloadService service){
		//同名エントリの重複を1つにまとめる
		int i = 0;
		while(i < GameDataManager.fileEntries.length - 1){
			if(GameDataManager.fileEntries[i].fileName.equals(GameDataManager.fileEntries[i + 1].fileName)){
				if(GameDataManager.fileEntries != null && GameDataManager.fileEntries.length > i + 1 && GameDataManager.fileEntries[i] != null && GameDataManager.fileEntries[i + 1] != null){
					GameDataManager.logAdvance(GameDataManager.fileEntries[i].fileName, "ip=" + i + ":" + GameDataManager.fileEntries[i].storedSize + ":" + GameDataManager.fileEntries[i + 1].fileName + ":" + GameDataManager.fileEntries[i + 1].storedSize);
				}
				IndexEntry[] entries = new IndexEntry[GameDataManager.fileEntries.length - 1];
				// Chooses which of the pair is removed: normally i+1, but if entry i has no order
				// or nothing stored, i steps back so the copies below drop entry i and keep i+1.
				// Example: [a(order 0), a(order 5)] at i 0 keeps the second.
				if(GameDataManager.fileEntries[i].order == 0 || GameDataManager.fileEntries[i].storedSize == 0){
					i--;
				}
				// The dropped entry's order value is taken out of orderList; a value that is not
				// there makes indexOf return -1, and the resulting throw is ignored.
				if(GameDataManager.fileEntries[i + 1].order != 0){
					try{
						service.orderList.remove(service.orderList.indexOf(Integer.valueOf(GameDataManager.fileEntries[i + 1].order)));
					}catch(Exception e){
					}
				}
				System.arraycopy(GameDataManager.fileEntries, 0, entries, 0, i + 1);
				if(i < GameDataManager.fileEntries.length - 2){
					System.arraycopy(GameDataManager.fileEntries, i + 2, entries, i + 1, entries.length - i - 1);
				}
				GameDataManager.fileEntries = entries;
				if(i < 0){
					i = 0;
				}
				// i is not advanced, so a third copy of the same name is compared next.
				continue;
			}
			i++;
		}
		logEntries("st21:");
		Collections.sort(service.orderList);
		service.needRecheck = false;
		
		//読み込みエラーの記録があれば再確認対象にする
		FileInputStream stream = null;
		try{
			// The readerror file is read whole and deleted before use, so each record is applied
			// once. If the file is absent, the exception path leaves needRecheck false.
			stream = OHActivity.appContext.openFileInput("readerror");
			int available = stream.available();
			byte[] data = new byte[available];
			for(int ofs = 0; ofs < available; ofs += stream.read(data, ofs, available - ofs)){
			}
			stream.close();
			stream = null;
			File errFile = OHActivity.appContext.getFileStreamPath("readerror");
			if(errFile.exists()){
				errFile.delete();
			}
			String[] names = new String(data).split(",");
			String[] rest;
			// An empty file splits into one empty string; dropping it leaves no names.
			if(names[names.length - 1].equals("")){
				rest = new String[names.length - 1];
				System.arraycopy(names, 0, rest, 0, names.length - 1);
			}else{
				rest = names;
			}
			service.needRecheck = rest.length > 0;
			for(int i1 = 0; i1 < GameDataManager.fileEntries.length && rest.length > 0; i1++){
				for(int i2 = 0; i2 < rest.length; i2++){
					if(GameDataManager.fileEntries[i1].fileName.equals(rest[i2])){
						String[] remaining = new String[rest.length - 1];
						System.arraycopy(rest, 0, remaining, 0, i2);
						System.arraycopy(rest, i2 + 1, remaining, i2, remaining.length - i2);
						GameDataManager.logMessage("DownloadServer", "fname=" + GameDataManager.fileEntries[i1].fileName);
						int order = GameDataManager.fileEntries[i1].order;
						int i3;
						for(i3 = 0; i3 < service.orderList.size() && service.orderList.get(i3).intValue() != order; i3++){
						}
						// The file's order value is located in the sorted orderList. If the value
						// appears twice in a row, one copy is removed and the entry loses its
						// order. Otherwise the entry is flagged loaded, so downloadFiles re-checks
						// it.
						if(i3 + 1 < service.orderList.size() && service.orderList.get(i3 + 1).intValue() == order){
							i3++;
							service.orderList.remove(i3);
							GameDataManager.fileEntries[i1].order = 0;
							rest = remaining;
						}else{
							GameDataManager.logMessage("DownloadServer", "needchkread = true");
							GameDataManager.fileEntries[i1].loaded = true;
							rest = remaining;
						}
					}
				}
			}
		}catch(Exception e){
			if(stream != null){
				try{
					stream.close();
				}catch(Exception e1){
				}
			}
		}
		logEntries("st22:");
		
		//同じ順序値を持つエントリを整理する
		int found = 0;
		int current = 0;
		// Walks the sorted orderList; found marks that a repeated value has already been resolved.
		// Example: [3,3,7] with both order-3 files opening zeroes their orders and leaves [7].
		for(int i3 = 0; i3 < service.orderList.size(); i3++){
			if(service.orderList.get(i3).intValue() != current){
				current = service.orderList.get(i3);
				found = 0;
			}else{
				if(found == 0){
					ArrayList<Integer> hits = new ArrayList<Integer>();
					for(int i4 = 0; i4 < GameDataManager.fileEntries.length; i4++){
						if(GameDataManager.fileEntries[i4].order == current){
							try{
								// Each entry with the shared order is opened to test that its file
								// can be read.
								new GameDataManager(GameDataManager.fileEntries[i4].fileName).close();
								hits.add(Integer.valueOf(i4));
							}catch(Exception e){
								// One file that fails to open clears its own order and abandons
								// the group, so only one copy of the value is removed.
								GameDataManager.fileEntries[i4].order = 0;
								hits.clear();
								break;
							}
						}
					}
					if(hits.isEmpty()){
						service.orderList.remove(i3);
						i3--;
						continue;
					}
					while(!hits.isEmpty()){
						GameDataManager.fileEntries[hits.get(0).intValue()].order = 0;
						hits.remove(0);
					}
					// Both copies seen so far are removed and i3 steps back two, so the next
					// element is read at the right index; any further copies are removed one at a
					// time below.
					service.orderList.remove(i3 - 1);
					service.orderList.remove(i3 - 1);
					i3 -= 2;
					found = 1;
					continue;
				}
				service.orderList.remove(i3);
				i3--;
			}
		}
	}
	
	/**
	 * Static, so one flag stops the loops of every instance.
	 */
	static boolean cancelled = false;
	
	/**
	 * Opens every indexed file and decodes the images; a failure is remembered but the scan
	 * continues. On failure it returns false without a final notification; otherwise it posts
	 * completion, or -1 if cancelled.
	 */
	final boolean verifyFiles(){
		boolean failed = false;
		for(int i=0; i<GameDataManager.fileEntries.length && !cancelled; i++){
			// 10000*i/n + 1 keeps progress above 0 and below 10001; e.g. i 5 of 20 gives 2501,
			// shown as 25%.
			showProgress(10000 * i / GameDataManager.fileEntries.length + 1);
			try{
				GameDataManager rd = new GameDataManager(GameDataManager.fileEntries[i].fileName);
				String fn = GameDataManager.fileEntries[i].fileName;
				if(!fn.endsWith(".jpg") && !fn.endsWith(".png")){
					rd.close();
				}else{
					//イメージロード
					byte[] pgd = new byte[rd.available()];
					rd.read(pgd);
					rd.close();
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPurgeable = true;
					// The decoded bitmap serves only as a validity test and is recycled at once.
					Bitmap tb = BitmapFactory.decodeByteArray(pgd, 0, pgd.length, opt);
					if(tb != null){
						tb.recycle();
					}else{
						failed = true;
					}
				}
			}catch(Exception e){
GameDataManager.logException(e);
				failed = true;
			}
		}
		if(failed){
			return false;
		}
		showProgress(cancelled ? -1 : DL_PROG_COMPLETE);
		return true;
	}
	
	public static int fileAccessFlags = 0;
	int stCount;
	
	/**
	 * Fetches each entry that is missing or flagged for re-checking, in an order built from
	 * rebuildIndex's boundaries. It stops early once the selected set (top scene or voice) is
	 * done, and returns false with state set on network, empty-response or save failures.
	 */
	final boolean downloadFiles(){
		priorityLoad = false;
GameDataManager.logCaller("priTop3=" + vStart + ":msDlSel" + OHActivity.downloadSelection);
		for(int i=0; i<GameDataManager.fileEntries.length && !cancelled; i++){
			showProgress(10000 * i / GameDataManager.fileEntries.length + 1);
			
			//ダウンロード対象ファイル選択
			int ix;
			GameDataManager.logCaller("p1=" + i);
			// Example with 10 entries, mnStart 2, mnCount 3, stStart 6, stCount 2, tailStart 5 and
			// vStart 9: i 0..2 give 2..4, i 3..4 give 6..7, i 5..6 give 0..1, i 7 gives 5, and i 8
			// and 9 give 8 and 9. Each index is visited once.
			if(i < mnCount){
				ix = mnStart + i;
			}else if(i < tailStart){
				ix = i - mnCount + stStart;
			}else if(i < tailStart + mnStart){
				ix = i - tailStart;
				priorityLoad = true;
				// With selection 1 or lower, reaching this range means the m/n and st blocks are
				// done, so top-scene completion is raised before any earlier entry is fetched.
				if(OHActivity.downloadSelection <= 1){
					OHActivity.raiseDownloadComplete(DOWNLOAD_TOPSCENE);
					return true;
				}
			}else if(i < stStart + stCount){
				ix = i - stCount;
			}else if(i >= vStart && OHActivity.downloadSelection <= 2){
				OHActivity.raiseDownloadComplete(DOWNLOAD_VOICE);
				return true;
			}else{
				ix = i;
			}
			IndexEntry ti = GameDataManager.fileEntries[ix];
			
			GameDataManager.logAdvance(ti.fileName, "i1=" + ix + ":ssize=" + ti.storedSize + ":needchkread=" + ti.loaded);
			
			// A stored file that passes checkFile is skipped unless it is flagged loaded. A
			// flagged non-image is kept once it opens, and a flagged image is kept if it decodes.
			// Any other outcome falls through to a new download.
			if(ti.storedSize != 0 && GameDataManager.checkFile(ix)){
				GameDataManager.logAdvance(ti.fileName, "chkok");
				if(!ti.loaded){
					continue;
				}
				try{
					GameDataManager rd = new GameDataManager(ti.fileName);
String fn = ti.fileName;
if(!fn.endsWith(".jpg") && !fn.endsWith(".png")){
					rd.close();
					continue;
}
					byte[] pgd = new byte[rd.available()];
					rd.read(pgd);
					rd.close();
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPurgeable = true;
					Bitmap tb = BitmapFactory.decodeByteArray(pgd, 0, pgd.length, opt);
					if(tb != null){
						tb.recycle();
						continue;
					}
				}catch(Exception e){
GameDataManager.logException(e);
				}
			}
			System.gc();
Runtime rt = Runtime.getRuntime();
GameDataManager.logTrace("DalvikTotal=" + rt.totalMemory() + ":DalvikFree=" + rt.freeMemory() + ":DalvikMax=" + rt.maxMemory()
+ ":NativeTotal=" + Debug.getNativeHeapSize() + ":NativeUsed=" + Debug.getNativeHeapAllocatedSize() + ":NativeFree=" + Debug.getNativeHeapFreeSize());
			byte[] buf;
			try{
if(ti.fileName.equals("adv00.CSR")) GameDataManager.logTrace("adv00:" + ti.storedSize + ":" + ti.loaded);
GameDataManager.flushLog();
				// stmup files are requested without the sauth value that other files add.
				if(ti.fileName.startsWith("stmup")){
					buf = httpGetWithRetry("https://data.example/getdata.php?" + queryPrefix + "mode=dl&fn=" + ti.fileName + "&auth=" + ti.tag + (GameDataManager.lastError == null ? "" : GameDataManager.lastError), true);
				}else{
					GameDataManager.logMessage("DownloadService", "https://data.example/getdata.php?" + queryPrefix + "mode=dl&fn=" + ti.fileName + "&auth=" + ti.tag + (GameDataManager.lastError == null ? "" : GameDataManager.lastError));
					buf = httpGetWithRetry("https://data.example/getdata.php?" + queryPrefix + "mode=dl&fn=" + ti.fileName + "&auth=" + ti.tag + (GameDataManager.lastError == null ? "" : GameDataManager.lastError) + "&sauth=" + GameDataManager.getAuth(ix), true);
				}
				GameDataManager.logMessage("DownloadService", "buf.len=" + (buf == null ? 0 : buf.length));
			}catch(Exception e){
GameDataManager.logException(e);
				state = ProgressStage.NET_CONNECT;
				return false;
			}
			//多重起動
			if(startCount > 0) return true;
			if(buf == null){
				state = ProgressStage.DOWNLOAD;
				return false;
			}
			//保存
			try{
				// stmup data goes through writeFile and other data through writeFileNoEncrypt, and
				// the index record is written after either. A false from any step is a SAVE_FILE
				// failure, while an IOException maps to DISK_LESS.
				if((ti.fileName.startsWith("stmup") ? !GameDataManager.writeFile(buf, ix) : !GameDataManager.writeFileNoEncrypt(buf, ix))
						|| !GameDataManager.writeFileList_p(ix, true, null)){
					GameDataManager.logMessage("DownloadService", "save_err=" + ix);
					state = ProgressStage.SAVE_FILE;
					return false;
				}
			}catch(IOException e){
				state = ProgressStage.DISK_LESS;
				return false;
			}
		}
		//全ファイル完了
		OHActivity.raiseDownloadComplete(DOWNLOAD_ALL);
		return true;
	}
	
	/**
	 * Sorts the index with NameOrderComparator and collapses same-name runs to their first entry.
	 * It also records where the m/n, st and v name blocks start and how long they are, then
	 * re-creates the list buffer.
	 */
	static void rebuildIndex(DownloadService service){
		ArrayList<IndexEntry> list = new ArrayList<IndexEntry>(Arrays.asList(GameDataManager.fileEntries));
		Collections.sort(list, new NameOrderComparator());
		IndexEntry prev = list.get(0);
		service.mnStart = -1;
		service.mnCount = 0;
		service.stStart = -1;
		service.stCount = 0;
		service.vStart = -1;
		int i;
		// The scan starts at 1 and tests each entry as it becomes prev, so entry 0 is never taken
		// as a block start.
		for(i = 1; i < list.size(); i++){
			IndexEntry cur = list.get(i);
			if(prev.fileName.equals(cur.fileName)){
				//同名の重複を除いて再確認対象にする
				prev.loaded = true;
				list.set(i - 1, prev);
				do{
					list.remove(i);
					if(i >= list.size()){
						break;
					}
					cur = list.get(i);
				}while(i < list.size() && prev.fileName.equals(cur.fileName));
			}
			prev = cur;
			if(service.mnStart == -1){
				if(prev.fileName.startsWith("m") || prev.fileName.startsWith("n")){
					service.mnStart = i;
				}
			}else if(service.mnCount == 0 && !prev.fileName.startsWith("m") && !prev.fileName.startsWith("n")){
				service.mnCount = i - service.mnStart;
			}
			if(service.stStart == -1){
				if(prev.fileName.startsWith("st")){
					service.stStart = i;
				}
			}else if(service.stCount == 0 && !prev.fileName.startsWith("st")){
				service.stCount = i - service.stStart;
				service.tailStart = service.mnCount + service.stCount;
			}
			if(service.vStart == -1 && prev.fileName.startsWith("v")){
				service.vStart = i;
			}
		}
		// With no v names, vStart is the list size, and an st block that runs to the end gets its
		// length here.
		if(service.vStart == -1){
			if(service.stCount == 0){
				service.stCount = i - service.stStart;
				service.tailStart = service.mnCount + service.stCount;
			}
			service.vStart = i;
		}
		GameDataManager.fileEntries = list.toArray(new IndexEntry[0]);
		// The 10 header bytes hold the 8-byte version and the 2-byte entry count, little-endian,
		// with 58 bytes reserved per entry.
		GameDataManager.fileListBuffer = new byte[GameDataManager.fileEntries.length * 58 + 10];
		ByteBuffer buffer = ByteBuffer.wrap(GameDataManager.fileListBuffer);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		GameDataManager.logTrace("updateListEnd:" + service.listChanged + ":" + GameDataManager.dataVersion);
		buffer.putLong(GameDataManager.dataVersion);
		buffer.putShort((short) GameDataManager.fileEntries.length);
		for(int i1 = 0; i1 < GameDataManager.fileEntries.length - 1; i1++){
			GameDataManager.writeFileList_p(i1, false, null);
		}
		// Only the write for the last record passes listChanged.
		GameDataManager.writeFileList_p(GameDataManager.fileEntries.length - 1, service.listChanged, null);
	}
	
	/**
	 * Runs up to four rounds. A round ends the loop when the download fails, a start is pending,
	 * the run is cancelled, no re-check is needed, or verification passes. Otherwise the checking
	 * notification is shown and the round repeats; four failed verifications set state VERIFY.
	 */
	static boolean downloadAndVerify(DownloadService service){
		for(int i = 0; i < 4; i++){
			if(!service.downloadFiles()){
				return false;
			}
			if(service.startCount > 0){
				return true;
			}
			if(cancelled){
				service.showProgress(-1);
				return true;
			}
			if(!service.needRecheck){
				service.showProgress(DL_PROG_COMPLETE);
				return true;
			}
			// 10001 shows 100% while verification runs.
			service.showProgress(10001);
			if(service.verifyFiles()){
				return true;
			}
			service.showProgress(0);
		}
		service.state = ProgressStage.VERIFY;
		return false;
	}
	
	private String snrParam = "";
	
	//0:通常 1:接続リトライ中 2:リトライ停止
	static int netState = 0;
	
	/**
	 * netState moves from 0 to 1 when retrying starts and back to 0 when it ends, posting a start
	 * or end runnable on each change. From 2, only a non-retrying call resets it to 0, and it does
	 * so without posting. This class never sets 2.
	 */
	private static void setNetStatus(final boolean retrying){
GameDataManager.logCaller(retrying + ":" + netState);
		if(netState == 1){
			if(!retrying){
				netState = 0;
				GameDataManager.handler.post(new NetworkRetryEndRunnable());
			}
		}else if(netState == 0){
			if(retrying){
				netState = 1;
				GameDataManager.handler.post(new NetworkRetryRunnable());
			}
		}else{
			if(!retrying){
				netState = 0;
			}
		}
	}
	
	static boolean reloadList = false;
	
	int startCount = 0;
	
	long serverTime = 0;
	
	ArrayList<Integer> orderList;
	boolean listChanged;
	
	int mnStart;
	int mnCount;
	int stStart;
	int tailStart;
	int vStart;
	
	public static boolean priorityLoad = false;

	/**
	 * Shorthand for a GET with retrying on.
	 */
	public static byte[] httpGet(String szUrl) throws IOException
		{
		return httpGetWithRetry(szUrl, true);
		}
	
	/**
	 * Makes up to 8 GET attempts and returns the body, or null once the attempts run out or
	 * netState is 2. Waits grow by 30 seconds each across both timeout and short-body retries: 30,
	 * 60, 90 s and so on.
	 */
	public static byte[] httpGetWithRetry(final String szUrl, boolean retry) throws IOException
		{
GameDataManager.logMessage("getHttp", "szUrl:" + szUrl);
		boolean useHttps = true;
		URL url = new URL(szUrl);
		// urla is the same address with https changed to http, assuming szUrl starts with "https".
		URL urla = new URL("http" + szUrl.substring(5, szUrl.length()));
long sleepSum=0;

	retry_https:
		for(int si=0; si<8; si++)
			{
			HttpURLConnection con = null;
			if(useHttps){
				con = (HttpURLConnection)url.openConnection();
			}else{
				con = (HttpURLConnection)urla.openConnection();
			}
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			con.setRequestMethod("GET");
			con.setDoInput(true);
			
			try{
				con.connect();
			}catch(SocketTimeoutException e){
GameDataManager.logException(e);
				con.disconnect();
				con = null;
GameDataManager.logMessage("timeout", "to1");
				// Without retry, a timeout moves straight to the next attempt.
				if(retry){
GameDataManager.logCaller("to2");
					if(netState == 2) break retry_https;
GameDataManager.logCaller("to3");
					setNetStatus(true);
					sleepSum += 30000;
					try{
						Thread.sleep(sleepSum);
					}catch(InterruptedException ie){
					}
					if(netState == 2) break retry_https;
				}
				GameDataManager.logMessage("connect", "timeout:" + szUrl + " sleep:" + sleepSum);
				continue retry_https;
			}catch(Exception e){
				setNetStatus(false);
				// Any connect error other than a timeout ends the retrying state and is thrown to
				// the caller.
				throw e;
			}
			
			int len;
			byte[] result;
			try{
				// A non-200 reply retries at once, without waiting or changing netState.
				if(con.getResponseCode() != 200){
					con.disconnect();
					con = null;
					continue retry_https;
				}
				len = con.getContentLength();
				if(retry){
					// With retry, a length of 4 or less, including -1 for an unknown length,
					// counts as a server error: the call waits and retries unless netState is 2,
					// and then gives up with null.
					if(len <= 4){
						if(netState != 2){
							setNetStatus(true);
							con.disconnect();
							con = null;
							sleepSum += 30000;
							GameDataManager.logMessage("connect", "len<=4:" + szUrl + " sleep:" + sleepSum);
							try{
								Thread.sleep(sleepSum);
							}catch(InterruptedException ie){
							}
							if(netState != 2) continue retry_https;
						}
						//サーバー側エラー
						break retry_https;
					}
				}else{
					if(len <= 0){
						con.disconnect();
						con = null;
						continue retry_https;
					}
				}
				
				result = new byte[len];
				InputStream is = con.getInputStream();
				DataInputStream dis = new DataInputStream(is);
				int ofs = 0;
				// Reads until exactly len bytes have arrived.
				while(ofs < len){
					ofs += dis.read(result, ofs, len - ofs);
				}
				dis.close();
				con.disconnect();
				con = null;
				setNetStatus(false);
			}catch(Exception e){
GameDataManager.logException(e);
				if(con != null) con.disconnect();
				// A failure while reading the response retries at once unless netState is 2.
				if(netState != 2){
					setNetStatus(true);
					continue retry_https;
				}
				break retry_https;
			}
			// Bodies of 8 bytes or less are returned without the redirect check.
			if(len <= 8) return result;
			try{
				String rstr = new String(result);
				if(rstr.startsWith("https://")){
					//転送先URLで再接続（試行回数に数えない）
					url = new URL(rstr);
					urla = new URL("http" + rstr.substring(5, rstr.length()));
					useHttps = true;
					si--;
					continue retry_https;
				}
			}catch(Exception e){
			}
			return result;
		}
setNetStatus(false);
		return null;
		}
	
	/**
	 * The failure stage the step methods set before returning false.
	 */
	ProgressStage state = ProgressStage.NULL;
	
	private int progressTicks = 0;
	long startTime = 0;
	/**
	 * Read once, when the service object is created.
	 */
	private final String appTitle = OHActivity.appName;
	final static int DOWNLOAD_TOPSCENE = 1;	//トップ画面分資材
	final static int DOWNLOAD_VOICE = 2;	//ボイス分
	final static int DOWNLOAD_ALL = 3;	//全部
	
	/**
	 * Progress codes: 0 and 10002 are fixed states, positive values between them are progress in
	 * hundredths of a percent, and negative values are errors.
	 */
	final static int DL_PROG_CHKVER = 0;
	final static int DL_PROG_COMPLETE = 10002;
	final static int DL_PROG_CHKSLOT_ERR = -20005;
	final static int DL_PROG_NET_ERR = -20004;
	final static int DL_PROG_SAVE_ERR = -20003;
	final static int DL_PROG_DOWNLOAD_ERR = -20002;

	private Thread worker = null;
	
	/**
	 * Binding is not supported; work starts through onStartCommand.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
GameDataManager.logMessage("DownloadService", "onCreate()");
		// Prefix put at the start of every request's query string.
		queryPrefix = "type=t&";
		showProgress(DL_PROG_CHKVER);
	}
	
	private String queryPrefix;
	
	/**
	 * Counts every start. Only the first start on this instance creates and starts the worker
	 * thread, and START_NOT_STICKY keeps the service from being restarted after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		startCount++;
		if(worker == null){
			//実処理がなければ開始
			worker = new DownloadThread(this);
			if(worker != null) worker.start();
		}
		return START_NOT_STICKY;
	}
	
}
