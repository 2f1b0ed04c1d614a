/*
 * Sets the shared DownloadService.reloadList flag on click; RetryDismissListener reads it on
 * dismissal and shows dialog 101012 instead.
 */
package jp.co.alnovio.common;

import android.content.DialogInterface;

final class ReloadFlagClickListener implements DialogInterface.OnClickListener {

    ReloadFlagClickListener(DownloadErrorDialogRunnable owner) {
        this.owner = owner;
    }

    final DownloadErrorDialogRunnable owner;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DownloadService.reloadList = true;
    }
}
