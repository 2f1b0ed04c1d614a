/*
 * Activity that shows download and file-check progress as one full-screen line of text, driven by
 * the codes passed to onProgressChanged. Progress codes update a percentage. The completion code
 * starts the main game activity and then finishes this one. The failure code opens either the
 * no-connection notice or the generic dialog 1. onCreateDialog builds the error and retry dialogs
 * by id, and onResume keeps the screen awake and starts a purchase update while the storage check
 * passes; pausing ends the activity.
 */
package jp.co.alnovio.common;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import jp.co.renbezo.nyanlove.AdvRun;
import jp.co.renbezo.nyanlove.main;

public class download extends OHActivity {

    /**
     * The activity's only view; each progress code rewrites its text.
     */
    TextView statusView;
    /**
     * Cycles through 0 to 3 on each progress update, because of the & 3 mask.
     */
    int animFrame = 0;
    /**
     * Picks the label: false shows the download label and true shows the file-read check label;
     * code 10001 sets it and code 0 clears it.
     */
    private boolean reading = false;

    // 0..10000 report progress, 10001 switches to the file check label,
    // 10002 starts the game, 30001 reports a failure
    @Override
    public final void onProgressChanged(int progress) {
        GameDataManager.logMessage("download", "steps=" + progress);
        // Code 0 starts a new pass: the label goes back to downloading, and the code is raised to
        // 1 so it displays as 0.00%.
        if (progress == 0) {
            this.reading = false;
            progress++;
        }
        // A negative code stops keeping the screen on and closes the activity; none of the
        // branches below matches a negative value.
        if (progress < 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            finish();
        }
        if (progress >= 0 && progress <= 10000) {
            // Shows progress minus one, split into whole and hundredth percent: 5001 gives 50.00%
            // and 10000 gives 99.99%.
            this.statusView.setText(String.format((this.reading ? "ファイル読み出し確認" : "ゲームデータＤＬ") + "中　%d.%02d％", Integer.valueOf((progress - 1) / 100), Integer.valueOf((progress - 1) % 100)));
            this.animFrame = (this.animFrame + 1) & 3;
        } else if (progress == 10001) {
            this.reading = true;
        } else if (progress == DownloadService.DL_PROG_COMPLETE) {
            // Both branches launch main with FLAG_ACTIVITY_CLEAR_TOP; the opmovie preference,
            // which privacy stores as true, picks mode 6 and also clears the current activity,
            // otherwise mode 2 is used.
            init.setUpdateMarker(false);
            AdvRun.mode = 0;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Intent newMain = new Intent(getApplicationContext(), main.class);
            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("opmovie", false)) {
                newMain.putExtra("mode", 6);
                newMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(newMain);
                setCurrentActivity(null);
            } else {
                newMain.putExtra("mode", 2);
                newMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(newMain);
            }
            finish();
        } else if (progress == 30001) {
            // With priorityLoad set, the failure shows the no-connection notice 101013; otherwise
            // it shows dialog 1, which falls through to the base class's onCreateDialog.
            if (DownloadService.priorityLoad) {
                showDialog(101013);
            } else {
                showDialog(1);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.finishOnError = true;
        super.onCreate(savedInstanceState);
        // Black background with white 30 sp text anchored bottom-right; the check message stays
        // until the first progress code arrives.
        this.statusView = new TextView(getApplicationContext());
        this.statusView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        this.statusView.setTextSize(30.0f);
        this.statusView.setTextColor(Color.WHITE);
        this.statusView.setBackgroundColor(Color.BLACK);
        this.statusView.setText("データチェック中...");
        setContentView(this.statusView);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        logCallerMessage(String.valueOf(id));
        String message = null;
        String positiveText = null;
        // Each case builds its dialog with its own message and buttons, and only 101007 and 101009
        // pass true as show's second argument. Dialog 101012 is also opened by
        // RetryDismissListener when reloadList was set. Any other id, including 1, goes to the
        // base class.
        switch (id) {
            case 101007:
                message = "GooglePlayへの接続が拒否されました。\nご利用のアプリのバージョンが最新で無い可能性があります。\nGooglePlayより最新版のアプリに更新を行なって下さい。";
                positiveText = "GooglePlayに接続";
                return new DownloadAppUpdateDialog(this, message, positiveText, "終了").show(this, true);
            case 101009:
                message = "SDの容量が不足しています。\nファイルを削除するか、ダウンロード先を変更してください。";
                positiveText = "ダウンロード先を変更";
                return new DownloadStorageFullDialog(this, message, positiveText, "アプリを終了").show(this, true);
            case 101010:
                message = "ネット接続が不安定な為、リトライを行なっています。\nリトライは継続して２０分程行ない、解消されなければエラー終了します。\n中断ボタン押下後、エラー終了するまでに最大３０秒かかります。";
                positiveText = "中断";
                return new DownloadNetworkRetryDialog(this, message, positiveText).show(this, false);
            case 101011:
                message = "リトライを中断しています。\n少々お待ちください。";
                return new DownloadRetryStoppingDialog(this, message).show(this, false);
            case 101012:
                message = "ダウンロード済みのファイル一覧を破棄し、最初からダウンロードし直します。";
                positiveText = "ダウンロードする";
                return new DownloadDiscardListDialog(this, message, positiveText, "破棄せずアプリを終了").show(this, false);
            case 101013:
                message = "ネット接続できません。\nインターネット接続状況を確認してください。\n\nまだダウンロードされていないゲームデータがあります。\nダウンロードを完了させるには\n［オプション⇒ファイル管理⇒更新チェック］を行なってください。";
                return new DownloadFailedDialog(this, message, "OK").show(this, false);
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onPause() {
        // Pausing for any reason ends the screen unless it is already finishing, and the current
        // activity is cleared on every pause.
        if (!isFinishing()) {
            finish();
        }
        setCurrentActivity(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only when checkSdCard returns a non-negative value: the screen stays awake, the current
        // time is stored under billingdate, and a purchase update starts.
        if (init.checkSdCard() >= 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefs.getLong("billingdate", 0);
            long now = System.currentTimeMillis();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("billingdate", now);
            editor.commit();
            PurchaseTask.startUpdate();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
