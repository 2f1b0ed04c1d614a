package jp.co.alnovio.common;

import android.app.AlertDialog;
import android.app.Dialog;

import java.lang.ref.WeakReference;

/**
 * Posted by DownloadService for each progress value while an activity is in front: progress goes
 * to the activity, an error code becomes a dialog handed to the activity as dialog 200000.
 */
final class DownloadErrorDialogRunnable implements Runnable {
    final DownloadService service;
    private final Integer code;
    private final OHActivity activity;

    DownloadErrorDialogRunnable(DownloadService service, Integer code, OHActivity activity) {
        this.service = service;
        this.code = code;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // code must not be null; unboxing it would throw.
        int value = code.intValue();
        // Non-negative values and -1 are passed on as progress; every other negative value is an
        // error.
        if (value >= 0 || value == -1) {
            activity.onProgressChanged(value);
            return;
        }
        // -20006 uses the activity's own dialog 101009 instead of one built here.
        if (value == -20006) {
            activity.showDialog(101009);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog dlg;
        if (value == -20008) {
            // The stored file list cannot be read: the list can be discarded and fetched again.
            builder.setMessage("ダウンロード済みのファイル一覧が読み込めません。");
            // The button only sets the reload flag; RetryDismissListener acts when the dialog
            // closes, whichever way it closes.
            builder.setPositiveButton("再ダウンロード", new ReloadFlagClickListener(this));
            // With a null listener "終了" just closes the dialog, which still reaches the dismiss
            // listener.
            builder.setNegativeButton("終了", null);
            dlg = builder.create();
            dlg.setOnDismissListener(new RetryDismissListener(this, activity, code));
        } else {
            // Codes with no case of their own fall back to the plain "エラー" message.
            switch (value) {
            case DownloadService.DL_PROG_DOWNLOAD_ERR:
                builder.setMessage("ダウンロードエラー");
                break;
            case DownloadService.DL_PROG_SAVE_ERR:
                builder.setMessage("ファイル保存エラー");
                break;
            case DownloadService.DL_PROG_NET_ERR:
                builder.setMessage("ネット接続エラー");
                break;
            case DownloadService.DL_PROG_CHKSLOT_ERR:
                builder.setMessage("メモリー不足エラー");
                break;
            default:
                builder.setMessage("エラー");
                break;
            }
            builder.setPositiveButton("OK", null);
            dlg = builder.create();
            // With the files the game needs already there, a network failure lets the game start.
            if ((value == DownloadService.DL_PROG_DOWNLOAD_ERR || value == DownloadService.DL_PROG_NET_ERR) && DownloadService.priorityLoad) {
                dlg.setOnDismissListener(new MainReturnListener(this, activity));
            } else {
                dlg.setOnDismissListener(new ProgressDismissListener(this, activity, code));
            }
        }
        // The built dialog is handed over through cachedDialogRef; removing 200000 first makes
        // showDialog create it again instead of reusing the previous error dialog.
        activity.cachedDialogRef = new WeakReference<Dialog>(dlg);
        activity.removeDialog(200000);
        activity.showDialog(200000);
    }
}
