/*
 * Serves as a base Activity that records the foreground instance in a static weak reference, sends
 * log lines to logcat and DebugLog, saves download progress and choice in the default
 * SharedPreferences, and builds dialogs by numeric id. onCreate and onResume register each
 * instance through setCurrentActivity. The static helpers refreshDialog and removeWaitDialog then
 * act on whichever instance was registered last, and do nothing when none is registered or it has
 * been collected. tryShowDownloadDialog records a state and shows dialog 200, and onCreateDialog
 * picks that dialog's text and buttons from the recorded state. onDestroy clears drawables from
 * the whole content view tree.
 */
package jp.co.alnovio.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.renbezo.nyanlove.AdvRun;
import jp.co.renbezo.nyanlove.R;
import jp.co.renbezo.nyanlove.TitleActivity;

public class OHActivity extends Activity {
	// 表示中のアクティビティ（ダイアログ表示先）
	private static WeakReference<OHActivity> currentActivityRef;
	/**
	 * Reset to 0 each time dialog 200 is built, and saved under key dlsel by onDownloadSelected.
	 */
	public static int downloadSelection = 1;
	/**
	 * Read by tryShowDownloadDialog and by dialog 200. updateDownloadComplete changes it and also
	 * saves it under key dlcomp.
	 */
	public static int downloadComplete = 0;
	/**
	 * Gates only the logcat output in logMessage; DebugLog receives every line whatever this is.
	 */
	public static boolean debugLogging = false;
	/**
	 * Must be set before updateDownloadComplete, onDownloadSelected or dialog 200 run, since they
	 * use it for preferences and for building views; this class never assigns it.
	 */
	public static Context appContext;
	public static String appName;
	/**
	 * When set, this holds the same WeakReference object as currentActivityRef, and it changes
	 * only when an instance of one of the four types tested in setCurrentActivity becomes current.
	 */
	public static WeakReference<OHActivity> lastMainActivityRef;
	/**
	 * Returned as is for dialog id 200000, so it must be assigned before that id is shown, or the
	 * get call fails on null.
	 */
	public WeakReference<Dialog> cachedDialogRef;

	public static void updateDownloadComplete(int val, boolean lower)
	{
		// With lower true, the stored value can only go down to val. With lower false, it can only
		// go up to val. An equal value writes nothing, e.g. 2 with val 3 and lower false becomes 3
		// and is saved.
		if(lower && downloadComplete > val || !lower && downloadComplete < val) {
			downloadComplete = val;
			// commit writes synchronously, so the value is saved before this method returns.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OHActivity.appContext);
			SharedPreferences.Editor ed = pref.edit();
			ed.putInt("dlcomp", downloadComplete);
			ed.commit();
		}
	}

	/**
	 * Passes lower false, so this only ever raises downloadComplete to val and never lowers it.
	 */
	public static void raiseDownloadComplete(int val)
	{
		updateDownloadComplete(val, false);
	}

	/**
	 * Walks the view tree depth first. It clears the image of each ImageButton or ImageView and
	 * the background of every node, so the views drop their references to those drawables.
	 */
	private static void releaseViewDrawables(View view) {
		if(view instanceof ImageButton) {
			((ImageButton)view).setImageDrawable(null);
		}
		else if(view instanceof ImageView) {
			((ImageView)view).setImageDrawable(null);
		}
		view.setBackgroundDrawable(null);
		if(view instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup)view;
			int count = parent.getChildCount();
			// The child count is read once, before the recursion starts.
			for(int i = 0; i < count; i++) {
				releaseViewDrawables(parent.getChildAt(i));
			}
		}
	}

	public static void logCallerMessage(String msg) {
		// Frame 1 is the caller of this method; adding another wrapper layer in between shifts
		// which frame gets logged.
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		// Strips the package, e.g. jp.co.alnovio.common.OHActivity becomes OHActivity; a name with
		// no dot stays whole.
		String clsName = caller.getClassName();
		int spos = clsName.lastIndexOf(".");
		if(spos >= 0) {
			clsName = clsName.substring(spos + 1);
		}
		logMessage(clsName, caller.getMethodName() + ":" + msg);
	}

	public static void logMessage(String cls, String msg) {
		if(debugLogging)
			Log.d(cls, msg);
		DebugLog.log(cls + "\t" + msg);
	}

	/**
	 * Prints the stack trace to standard error and also passes the throwable to DebugLog.
	 */
	public static void logException(Throwable err) {
		err.printStackTrace();
		DebugLog.logException(err);
	}

	/**
	 * Registering the same instance again only logs the first line. Passing null stores a
	 * reference to null, so getCurrentActivity returns null, and lastMainActivityRef is left
	 * unchanged.
	 */
	protected static void setCurrentActivity(OHActivity act) {
		logCallerMessage("act="+act);
		if(currentActivityRef == null || currentActivityRef.get() != act) {
			logCallerMessage("mActivity="+act);
			currentActivityRef = new WeakReference<OHActivity>(act);
			if(act != null && (act instanceof init || act instanceof download ||
					act instanceof TitleActivity || act instanceof AdvRun)) {
				lastMainActivityRef = currentActivityRef;
			}
		}
	}

	/**
	 * Removing before showing makes Android call onCreateDialog again and rebuild the content,
	 * instead of reusing the dialog it cached for that id.
	 */
	public static void refreshDialog(int id) {
		Activity act = getCurrentActivity();
		if(act != null) {
			act.removeDialog(id);
			act.showDialog(id);
		}
	}

	/**
	 * Logs the same caller frame as logCallerMessage, but with only the method name.
	 */
	public static void logCallerMethod() {
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		String clsName = caller.getClassName();
		int spos = clsName.lastIndexOf(".");
		if(spos >= 0) {
			clsName = clsName.substring(spos + 1);
		}
		logMessage(clsName, caller.getMethodName());
	}

	public static OHActivity getCurrentActivity() {
		OHActivity act = null;
		if(currentActivityRef != null)
			act = currentActivityRef.get();
		return act;
	}

	public static void removeWaitDialog() {
		Activity act = getCurrentActivity();
		if(act != null)
			act.removeDialog(101010);
	}

	private final String msgPlayConnectFailed = "Google Playへ接続できませんでした。\nインターネット接続状況を確認してください。";
	private final String msgNetworkConnectFailed = "ネット接続できません。\nインターネット接続状況を確認してください。\n\nアプリを終了しますので\n再度アイコンをタップしてください。";
	private final String msgGoogleAccountMissing = "googleアカウントが設定されていません。";
	private final String msgPlayUpdateNeeded = "お客様の端末はアプリ内課金に対応しておりません。\nGoogle Playアプリを更新してください。";
	private final String msgSaveFailed = "システムデータの保存が出来ませんでした。\n本体のメモリが不足していないかご確認をお願いします。\nメモリの確保の後、オプションメニューより、データの更新を行なってください。";
	private final String msgSdCardMissing = "ＳＤカードが挿入されていません。\nこのアプリにはＳＤカードが必要です。";
	private final String msgPlayAccountLocked = "GooglePlayに接続できませんでした。\nネットワークの接続状況を確認して下さい。\n\nまた、しばらく待っても接続できない場合は\nアプリに対するお客様のアカウントがロックされている可能性があります。\nロック解除には場合によっては２日～３週間程掛かる事があります。\n※GooglePlay側での自動処理によるもので、弊社では解除は行なえません。";
	private final String msgPlayRestartNeeded = "GooglePlayアプリに接続できませんでした。\n端末を再起動して下さい。\n";
	private final String msgFileLoadFailedFormat = "ファイル %s が読み込めません。\nオプション画面より「更新チェック⇒ゲームデータの更新」を行なって下さい。\nこのエラーが頻発する場合は、「更新チェック⇒データ格納先の変更・確認」により全ファイルの読み出し確認を行なってみて下さい。端末を再起動して下さい。\n";

	/**
	 * btn2Text null leaves out the negative button. With exitOnCancel, each created dialog
	 * increments openDialogCount and, unless onDismiss is given, gets an ActivityExitListener for
	 * dismissal. If create returns null with exitOnCancel, the activity finishes at once, but only
	 * when openDialogCount is zero or less and this is the current activity.
	 */
	protected final Dialog createMessageDialog(String msgText, String btn1Text, DialogInterface.OnClickListener handler1, String btn2Text, DialogInterface.OnClickListener handler2, boolean exitOnCancel, DialogInterface.OnDismissListener onDismiss) {
		Dialog dlg = null;
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(msgText);
		bld.setPositiveButton(btn1Text,handler1);
		if(btn2Text != null)
			bld.setNegativeButton(btn2Text, handler2);
		AlertDialog sdlg = bld.create();
		if(sdlg != null) {
			if(exitOnCancel) {
				openDialogCount++;
			}
			dlg = sdlg;
			if(onDismiss != null) {
				dlg.setOnDismissListener(onDismiss);
			}
			else if(exitOnCancel) {
				dlg.setOnDismissListener(new ActivityExitListener(this));
			}
		}
		else if(exitOnCancel) {
			if(openDialogCount <= 0 && getCurrentActivity() == this) {
				finish();
			}
		}

		return dlg;
	}

	/**
	 * Passed as exitOnCancel to every createMessageDialog call in onCreateDialog.
	 */
	protected boolean finishOnError = false;
	protected int openDialogCount = 0;
	public String errorMessage = null;
	/**
	 * Each creation of dialog 101 removes and shows the first entry, so repeated rebuilds go
	 * through the names one at a time.
	 */
	public ArrayList failedFiles = new ArrayList();

	/**
	 * Set by setContentView(View) and used by onDestroy to release drawables.
	 */
	private View contentView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCurrentActivity(this);
		OHActivity.appName = OHActivity.this.getResources().getString(R.string.app_name);
	}

	/**
	 * Last state accepted by tryShowDownloadDialog, starting at 0; dialog 200 chooses its message
	 * from it.
	 */
	private int downloadState = 0;
	private boolean dialogSuppressed = false;

	/**
	 * Saves downloadSelection under dlsel; sel itself only goes to the log. Unless the recorded
	 * state is 5 or 6, this also sets dialogSuppressed, which blocks states 2 to 4 and the default
	 * branch of tryShowDownloadDialog.
	 */
	protected void onDownloadSelected(int sel) {
		logCallerMessage("dlsel="+sel);
		if(downloadState != 6 && downloadState != 5)
			dialogSuppressed = true;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OHActivity.appContext);
		SharedPreferences.Editor ed = pref.edit();
		ed.putInt("dlsel", OHActivity.downloadSelection);
		ed.commit();
	}

	public void onProgressChanged(int progress) {
	}

	/**
	 * Returns true only when it shows dialog 200. -1 sets suppression; 0 records 0 and clears
	 * suppression; 2 to 4 are skipped while suppressed; 5 is skipped once downloadComplete is 2 or
	 * more; 6 and 7 always show; any other value is skipped while suppressed or when
	 * downloadComplete is 3. Example: state 5 with downloadComplete 1 records 5 and shows the
	 * dialog.
	 */
	public final boolean tryShowDownloadDialog(int state) {
		boolean showDlDlg = false;
		switch(state) {
		case -1:
			dialogSuppressed = true;
			return showDlDlg;
		case 0:
			downloadState = state;
			dialogSuppressed = false;
			return showDlDlg;
		case 2:
		case 3:
		case 4:
			if(dialogSuppressed)
				return showDlDlg;
			break;
		case 5:
			if(downloadComplete >= 2)
				return showDlDlg;
			break;
		case 6:
		case 7:
			break;
		default:
			if(dialogSuppressed || downloadComplete == 3)
				return showDlDlg;
			break;
		}
		dialogSuppressed = false;
		// downloadState is set before showDialog because onCreateDialog reads it. A dialog 200
		// already cached by Android keeps its old text until removeDialog or refreshDialog(200)
		// rebuilds it.
		downloadState = state;
		showDlDlg = true;
		showDialog(200);
		return showDlDlg;
	}

	protected final boolean isDownloadDeferred() {
		return downloadState == 4;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch(id) {
		case 101:
			// With the list empty, no dialog is built and null is returned.
			if(!failedFiles.isEmpty()) {
				logCallerMessage(""+failedFiles.size());
				FileLoadFailedDialog adlg = new FileLoadFailedDialog(this);
				dlg = adlg.show(this, String.format(msgFileLoadFailedFormat, failedFiles.remove(0)), errorMessage, "OK",null,false);
			}
			break;
		case 7:
			FinishDialog ndlg = new FinishDialog(this,"画像が読み込めません。\nオプション画面より「更新チェック」を行なって下さい。", "OK");
			dlg = ndlg.show(this,false);
			break;
		case 1:
			dlg = createMessageDialog(msgNetworkConnectFailed, "OK", null, null, null, finishOnError, null);
			break;
		case 100:
			dlg = createMessageDialog(msgPlayConnectFailed, "OK", null, null, null, finishOnError, null);
			break;
		case 2:
			dlg = createMessageDialog(msgGoogleAccountMissing, "OK", null, null, null, finishOnError, null);
			break;
		case 3:
			dlg = createMessageDialog(msgPlayUpdateNeeded, "OK", null, null, null, finishOnError, null);
			break;
		case 4:
			dlg = createMessageDialog(msgSaveFailed, "OK", null, null, null, finishOnError, null);
			break;
		case 1000:
			dlg = createMessageDialog(msgSdCardMissing, "OK", null, null, null, finishOnError, null);
			break;
		case 5:
			dlg = createMessageDialog(msgPlayAccountLocked, "OK", null, null, null, finishOnError, null);
			break;
		case 200:
			logCallerMessage("dlcomp="+downloadComplete);
			LinearLayout dllayout = new LinearLayout(appContext);
			dllayout.setGravity(Gravity.CENTER_HORIZONTAL);
			dllayout.setOrientation(LinearLayout.VERTICAL);
			TextView msgtext = new TextView(appContext);
			LinearLayout msgLayout = new LinearLayout(appContext);
			msgLayout.setOrientation(LinearLayout.VERTICAL);
			msgLayout.setGravity(Gravity.CENTER_VERTICAL);
			ScrollView msgScroll = new ScrollView(appContext);
			msgScroll.setPadding(50,20,20,0);
			msgScroll.setFadingEdgeLength(50);
			msgScroll.setScrollbarFadingEnabled(false);
			msgScroll.addView(msgtext,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			msgLayout.addView(msgScroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			// Height 0 with weight 1 gives the message area the space left over above the buttons.
			dllayout.addView(msgLayout,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,0,1.0f));
			Button[] dlbuttons = new Button[4];
			DownloadChoiceClickListener choiceListener = new DownloadChoiceClickListener(this, this);
			for(int i = 0; i < 4; i++) {
				dlbuttons[i] = new Button(appContext);
				// Ids run 4, 3, 2, 1 from top to bottom, so the shared click listener can tell the
				// choices apart by view id.
				dlbuttons[i].setId(4 - i);
				dlbuttons[i].setOnClickListener(choiceListener);
				dllayout.addView(dlbuttons[i],new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			dlbuttons[0].setText("ボイスありでダウンロード（遅い）");
			dlbuttons[1].setText("ボイスなしでダウンロード（やや遅い）");
			dlbuttons[2].setText("システムデータのみダウンロード（速い）");
			dlbuttons[3].setText("ダウンロードしない");
			// A state with no case here, such as 8 from the default branch of
			// tryShowDownloadDialog, leaves the message empty and keeps the default button texts.
			switch(this.downloadState) {
			case 5:
				msgtext.setText("ゲームをプレイするためにはゲームデータをダウンロードする必要があります。\n※ボイスや画像データ量が多いため、ダウンロード完了までに時間がかかる場合があります。");
				// States 5 and 7 hide the third button, the one with id 2.
				dlbuttons[2].setVisibility(View.GONE);
				break;
			case 6:
				msgtext.setText("サーバに接続し、更新されたゲームデータがないかチェックします。\nチェックを行いますか？\n※更新データがあった場合、自動的にダウンロードが開始され、完了するまでゲームをプレイすることはできませんのでご注意ください。\n※ボイスや画像データ量が多いため、ダウンロード完了までに時間がかかる場合があります。");
				dlbuttons[0].setText("ボイスありデータをチェック");
				dlbuttons[1].setText("ボイスなしデータをチェック");
				dlbuttons[2].setText("システムデータのみチェック");
				dlbuttons[3].setText("チェックしない");
				break;
			case 7:
				msgtext.setText("購入したルートをプレイするためにはゲームデータのダウンロードが必要です。\nダウンロードを行いますか？\n※ボイスや画像データ量が非常に多いため、ダウンロード完了までに長時間かかる場合がありますのでご注意ください。\n");
				dlbuttons[0].setText("ボイスありでダウンロード（非常に遅い）");
				dlbuttons[1].setText("ボイスなしでダウンロード（遅い）");
				dlbuttons[2].setVisibility(View.GONE);
				break;
			case 2:
				msgtext.setText("更新されたゲームデータがアップされています。\nダウンロードを行いますか？\n※ダウンロードを開始すると完了するまでゲームをプレイすることはできませんのでご注意ください。\n※ボイスや画像データ量が多いため、ダウンロード完了までに時間がかかる場合があります。");
				break;
			case 4:
				msgtext.setText("ゲームをプレイするためにはゲームデータをダウンロードする必要があります。\n※ボイスや画像データ量が多いため、ダウンロード完了までに時間がかかる場合があります。");
				break;
			case 3:
				if(DownloadService.priorityLoad) {
					msgtext.setText("ダウンロードされていないゲームデータがあります。\nゲームをプレイするためにはゲームデータをダウンロードする必要があります。\n※ボイスや画像データ量が多いため、ダウンロード完了までに時間がかかる場合があります。");
				}
				else {
					msgtext.setText("ゲームをプレイするためにはゲームデータをダウンロードする必要があります。\n※ボイスや画像データ量が多いため、ダウンロード完了までに時間がかかる場合があります。");
				}
				break;
			case 1:
				if(downloadComplete == 0)
					msgtext.setText("ゲームをプレイするためにはゲームデータをダウンロードする必要があります。\n※ボイスや画像データ量が多いため、ダウンロード完了までに時間がかかる場合があります。");
				else
					msgtext.setText("ダウンロードされていないゲームデータがあります。\nゲームをプレイするためにはゲームデータをダウンロードする必要があります。\n※ボイスや画像データ量が多いため、ダウンロード完了までに時間がかかる場合があります。");
				break;
			}
			dlg = new Dialog(this);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(dllayout);
			dlg.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.FILL_PARENT);
			dlg.setOnDismissListener(new DownloadChoiceDismissListener(this));
			// Cleared on every build, so a choice saved earlier does not carry over into this
			// dialog.
			downloadSelection = 0;
			break;
		case 90000:
			ErrorMessageDialog mdlg = new ErrorMessageDialog(this);
			dlg = mdlg.show(this,errorMessage, "OK",null,false);
			break;
		case 200000:
			dlg = cachedDialogRef.get();
			break;
		default:
			// IDs of 100000 and above create no dialog here
			if(id < 100000)
				dlg = createMessageDialog(null, "OK", null, null, null, finishOnError, null);
			break;
		}
		return dlg;
	}

	@Override
	public void onResume() {
		super.onResume();
		setCurrentActivity(this);
		// While this activity is in front, the volume keys change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		logMessage("OHActivity","st0:activity="+this);
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// Purchase results arrive under request code 10000 and go to PurchaseTask before the
		// superclass sees them.
		if(requestCode == 10000)
		{
			PurchaseTask.onPurchaseResult(resultCode, data);
		}
		super.onActivityResult (requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// If setContentView(View) was never called, for example when content was set from a layout
		// id, the first child of android.R.id.content is released instead.
		if(contentView == null) {
			ViewGroup group = (ViewGroup)findViewById(android.R.id.content);
			contentView = group.getChildAt(0);
		}
		if(contentView != null) {
			releaseViewDrawables(contentView);
			contentView = null;
		}
	}

	@Override
	public void setContentView(View view) {
		contentView = view;
		super.setContentView(view);
	}
}
