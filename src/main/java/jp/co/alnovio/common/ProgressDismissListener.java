/*
 * On dismissal, logs a marker and passes the stored code to the activity's onProgressChanged, so
 * closing the dialog moves the flow on; on the download screen, code 30001 then opens a failure
 * dialog.
 */
package jp.co.alnovio.common;

import android.content.DialogInterface;

final class ProgressDismissListener implements DialogInterface.OnDismissListener {

    ProgressDismissListener(DownloadErrorDialogRunnable owner, OHActivity activity, Integer code) {
        this.owner = owner;
        this.activity = activity;
        this.code = code;
    }

    final DownloadErrorDialogRunnable owner;
    private final OHActivity activity;
    private final Integer code;

    @Override
    public final void onDismiss(DialogInterface dialog) {
        GameDataManager.logCaller("sendprogress:onDismiss");
        this.activity.onProgressChanged(this.code);
    }
}
