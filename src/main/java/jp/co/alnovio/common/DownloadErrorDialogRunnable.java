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

    DownloadErrorDialogRunnable(DownloadService service, Integer code, OHActivity act) {
        this.service = service;
        this.code = code;
        this.activity = act;
    }

    @Override
    public final void run() {
        int value = code.intValue();
        if (value >= 0 || value == -1) {
            activity.onProgressChanged(value);
            return;
        }
        if (value == -20006) {
            activity.showDialog(101009);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog dlg;
        if (value == -20008) {
            // The stored file list cannot be read: the list can be discarded and fetched again.
            builder.setMessage("ダウンロード済みのファイル一覧が読み込めません。");
            builder.setPositiveButton("再ダウンロード", new CancelFlagListener(this));
            builder.setNegativeButton("終了", null);
            dlg = builder.create();
            dlg.setOnDismissListener(new RetryDismissListener(this, activity, code));
        } else {
            switch (value) {
            case -20002:
                builder.setMessage("ダウンロードエラー");
                break;
            case -20003:
                builder.setMessage("ファイル保存エラー");
                break;
            case -20004:
                builder.setMessage("ネット接続エラー");
                break;
            case -20005:
                builder.setMessage("メモリー不足エラー");
                break;
            default:
                builder.setMessage("エラー");
                break;
            }
            builder.setPositiveButton("OK", null);
            dlg = builder.create();
            // With the files the game needs already there, a network failure lets the game start.
            if ((value == -20002 || value == -20004) && DownloadService.priorityLoad) {
                dlg.setOnDismissListener(new MainReturnListener(this, activity));
            } else {
                dlg.setOnDismissListener(new ProgressDismissListener(this, activity, code));
            }
        }
        activity.cachedDialogRef = new WeakReference<Dialog>(dlg);
        activity.removeDialog(200000);
        activity.showDialog(200000);
    }
}
