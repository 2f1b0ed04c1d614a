/*
 * Chooses what happens when the dialog closes: if a click set the shared reloadList flag, the
 * discard-list dialog 101012 opens; otherwise the stored code goes to onProgressChanged.
 */
package jp.co.alnovio.common;

import android.content.DialogInterface;

final class RetryDismissListener implements DialogInterface.OnDismissListener {

    RetryDismissListener(DownloadErrorDialogRunnable owner, OHActivity activity, Integer code) {
        this.owner = owner;
        this.activity = activity;
        this.code = code;
    }

    final DownloadErrorDialogRunnable owner;
    private final OHActivity activity;
    private final Integer code;

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (DownloadService.reloadList) {
            // Cleared before the dialog opens, so the next dismissal takes the normal path unless
            // the flag is set again.
            DownloadService.reloadList = false;
            this.activity.showDialog(101012);
            return;
        }
        this.activity.onProgressChanged(this.code);
    }
}
