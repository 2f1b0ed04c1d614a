/*
 * Lists the storage locations with their free space and lets the user pick a new location for game
 * data. Picking the current location runs a check-and-cleanup task, FileIndexTask, and any other
 * location runs a move task, DataTransferTask. onCreateDialog builds every confirmation, progress
 * and result dialog from an int id, and the result dialogs read counter fields that hold the
 * task's results. The running task is held through taskRef, and the progress dialog uses it as its
 * cancel listener, so taskRef must be set before dialog 102000 is created.
 */
package jp.co.alnovio.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.StatFs;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class FaChgPath extends OHActivity {

	/**
	 * Entries run parallel to GameDataManager.storagePaths: label i describes storagePaths[i].
	 */
	private String[] itemLabels;
	/**
	 * Stays -1 when storageRoot matches none of the paths.
	 */
	private int currentIndex;
	/**
	 * Set when a destination dialog is built, and decides the title and message of the progress
	 * dialog.
	 */
	boolean isCurrentDest;
	
	int gameDataCount;
	int gameDataTotal;
	int saveDataCount;
	int saveDataTotal;
	int deletedCount;
	int fileTotal;

	boolean busy;
	ProgressDialog progressDialog;
	/**
	 * An untyped reference to whichever task is running; dialog 102000 casts its target to
	 * OnCancelListener.
	 */
	WeakReference taskRef;
	WeakReference<DataTransferTask> moveTaskRef;

	// 新しいタスクの前に状態を戻し、進捗ダイアログをそのタスク用に作り直させる
	static void prepareForTask(FaChgPath activity) {
		activity.busy = false;
		activity.deletedCount = 0;
		// Removing the cached dialog makes the next showDialog(102000) call onCreateDialog again,
		// so the new dialog picks up the current taskRef and isCurrentDest.
		activity.removeDialog(102000);
	}

	static void startCheckTask(FaChgPath activity) {
		// Keeps the screen on while the long-running task works.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		prepareForTask(activity);
		FileIndexTask task = new FileIndexTask(activity);
		activity.taskRef = new WeakReference<>(task);
		task.execute(new Integer[0]);
	}

	static void startMoveTask(FaChgPath activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		prepareForTask(activity);
		activity.gameDataCount = 0;
		activity.saveDataCount = 0;
		DownloadService.fileAccessFlags = 3;
		// Both totals are the number of fileEntries; saveDataTotal is not set here.
		activity.gameDataTotal = GameDataManager.fileEntries.length;
		activity.fileTotal = GameDataManager.fileEntries.length;
		DataTransferTask task = new DataTransferTask(activity);
		activity.taskRef = new WeakReference<>(task);
		activity.moveTaskRef = new WeakReference<>(task);
		task.execute(new Integer[0]);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Working on a copy means the label suffixes appended below replace elements only in
		// itemLabels, never in storagePaths.
		itemLabels = new String[GameDataManager.storagePaths.length];
		System.arraycopy(GameDataManager.storagePaths, 0, itemLabels, 0, GameDataManager.storagePaths.length);
		currentIndex = -1;
		for (int i = 0; i < itemLabels.length; i++) {
			StatFs stat = new StatFs(itemLabels[i]);
			// The cast to long before multiplying stops the int product from overflowing on large
			// volumes.
			long freeSize = (long) stat.getAvailableBlocks() * stat.getBlockSize();
			// The comparison must run before the suffix is appended, or it would never match.
			if (itemLabels[i].equals(GameDataManager.storageRoot)) {
				currentIndex = i;
			}
			itemLabels[i] += "　　空き容量：";
			// The value is truncated to one decimal place: 1,610,612,736 bytes gives
			// 16,106,127,360 / 1,073,741,824 = 15, shown as 1.5GB; exactly 1 GiB falls to the MB
			// branch and shows as 1024.0MB.
			if (freeSize > 1073741824L ) {
				long dispsize = freeSize * 10 / 1073741824L;
				itemLabels[i] += dispsize / 10L + "." + dispsize % 10L + "GB";
			} else if (freeSize > 1048576L ) {
				long dispsize = freeSize * 10 / 1048576L;
				itemLabels[i] += dispsize / 10L + "." + dispsize % 10L + "MB";
			} else {
				long dispsize = freeSize * 10 / 1024L;
				itemLabels[i] += dispsize / 10L + "." + dispsize % 10L + "KB";
			}
			if (i == currentIndex) {
				itemLabels[currentIndex] += "（現在の格納先）";
			}
		}
		final ArrayAdapter adapter = new ArrayAdapter<String>(appContext, android.R.layout.simple_list_item_1, itemLabels);
		ListView lsvItem = new ListView(appContext);
		lsvItem.setAdapter(adapter);
		lsvItem.setOnItemClickListener(new ItemDialogClickListener(this));
		TextView tvMessage = new TextView(appContext);
		String strDisp =
			  "ゲームのデータファイルの移動先を選択して下さい。\n"
			+ "※SDではないフォルダを選択した場合、ゲームが正常に動作しない事があります。\n"
			+ "その場合は、アプリケーション情報よりデータを消去するか、インストールをし直して下さい。。";
		tvMessage.setText(strDisp);
		LinearLayout layout = new LinearLayout(appContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(tvMessage);
		layout.addView(lsvItem);
		setContentView(layout);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog rv = null;
		GameDataManager.logCaller("id=" + id);
		String message, positiveLabel = "OK", negativeLabel = null;
		DialogInterface.OnClickListener positiveListener = null;
		DialogInterface.OnClickListener negativeListener = null;
		DialogInterface.OnDismissListener dismissListener = null;
		// Reset on every call; only unhandled ids below 200000 set it to true.
		finishOnError = false;
		switch (id) {

		case 101:
			return rv;

		case 102000:
			progressDialog = new ProgressDialog( this );
			if(isCurrentDest) {
				progressDialog.setTitle("ファイルの確認・削除");
				progressDialog.setMessage("検索中 ...");
			} else {
				progressDialog.setTitle("ファイルの移動");
				progressDialog.setMessage("ゲームデータの転送 ...");
			}
			progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
			progressDialog.setCancelable( true );
			// If the task has already been collected, get() returns null and the dialog has no
			// cancel listener.
			progressDialog.setOnCancelListener((DialogInterface.OnCancelListener)taskRef.get());
			return progressDialog;

		case 102001:
			String checkMessage = "確認完了";
			// The note about unreadable files is added only when gameDataCount is above zero.
			if (deletedCount > 0) {
				checkMessage += "\n" + deletedCount + "個のファイルを削除しました。";
			}
			if (gameDataCount > 0) {
				checkMessage += "\n読み出せないファイルがありました。\n「ゲームデータの更新」を行なってみて下さい。";
			}
			return createMessageDialog(checkMessage, "OK", null, null, null, true, null);

		// The cases that use break, such as this one, fall through to the shared
		// createMessageDialog call at the end.
		case 102002:
			message = "中断しました";
			positiveListener = null;
			negativeListener = null;
			dismissListener = new FinishDismissListener(this);
			break;
		case 102102:
			message = "移動完了";
			if (gameDataCount > 0) {
				message += "\n読み出せないファイルがありました。\n「ゲームデータの更新」を行なってみて下さい。";
			}
			return createMessageDialog(message, "OK", null, null, null, true, null);
		case 102103:
			message = "転送できないファイルがありました。\n";
			if (gameDataCount > 0) {
				// For example, 2 of 10 game files gives the line "ゲームデータ 2個(全10)"; a kind with a
				// count of zero is left out.
				message += "ゲームデータ " + gameDataCount + "個(全"+ gameDataTotal + ")\n";
			}
			if (saveDataCount > 0) {
				message += "セーブデータ " + saveDataCount + "個(全" + saveDataTotal + ")\n";
			}
			message += "\nこの状態で移動処理を完了しても宜しいですか。";
			return new FaChgPathMoveErrorDialog(this, message, "完了する", "取消").show(this, false);

		case 102104:
			message = "転送の完了処理でエラーが発生した為、転送を中断しました。\n転送済みの一部のデータは「データ格納先の削除」により削除して下さい。";
			return new OHDialog().show(this, message, "OK", null, true);
		case 102105:
			message = "転送の完了処理でエラーが発生し、格納先情報が壊れてしまいました。\n「ゲームデータの更新」により再ダウンロードを行なって下さい。また、転送済みの一部のデータは「データ格納先の削除」により削除して下さい。";
			return new OHDialog().show(this, message, "OK", null, true);
		case 102106:
			message = "ゲームデータおよびセーブデータ以外のファイルが格納先にあります。こ" +
			"れらのファイルを削除しても宜しいでしょうか。";
			positiveLabel = "削除する";
			negativeLabel = "削除せずに終了";
			positiveListener = new ResetFlagClickListener(this);
			negativeListener = new CancelTaskClickListener(this);
			dismissListener = new CancelTaskDismissListener(this);
			break;
		case 102107:
			message = "以前の格納先フォルダが削除できませんでした。";
			dismissListener = new ShowDialogDismissListener(this);
			break;
		default:
			// Ids below 200000 that no case handles go to the superclass, with finishOnError set.
			if (id < 200000) {
				finishOnError = true;
				return super.onCreateDialog(id);
			}

			// Ids from 200000 up select a storage candidate
			int newIndex = id - 200000;
			// For example, id 200002 selects storagePaths[2] as the destination.
			GameDataManager.destinationRoot = GameDataManager.storagePaths[newIndex];
			GameDataManager.logMessage("FaChgPath", "id=" + newIndex + ":mNow=" + currentIndex);
			// true leads to the check-only flow, false to a move from storageRoot to
			// destinationRoot.
			isCurrentDest = newIndex == currentIndex;
			if (isCurrentDest) {
				message =
					  "現在の格納先ですので、ファイルの移動は行ないません。\n"
					+ "旧バージョンから残留している不要ファイルを確認し、削除および全ファイルの読み出し確認を行ないま" +
					"す。";
			} else {
				message = GameDataManager.storageRoot + "より\n" + GameDataManager.destinationRoot + "へ移動します。"
					+ "\n移動先のデータファイルは削除します。\n"
					+ "セーブデータも併せて移動します。\n";
			}
			positiveListener = new StartTaskClickListener(this);
			negativeLabel = "取消";
			break;
		}
		// Cases that set no listeners pass null for them, and the positive label defaults to "OK".
		rv = createMessageDialog(message, positiveLabel, positiveListener, negativeLabel, negativeListener, finishOnError, dismissListener);
		return rv;
	}
	@Override
	public void onResume() {
		super.onResume();
		GameDataManager.logMessage("FaChgPath", "onResume");
	}
	@Override
	public void onStart() {
		super.onStart();
		GameDataManager.logMessage("FaChgPath", "onStart");
	}
}
