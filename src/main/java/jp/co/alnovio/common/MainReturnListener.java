package jp.co.alnovio.common;

import android.content.DialogInterface;

/**
 * Dismissing the dialog sends DL_PROG_COMPLETE, which starts the game from the download screen.
 */
final class MainReturnListener implements DialogInterface.OnDismissListener {

    MainReturnListener(DownloadErrorDialogRunnable owner, OHActivity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    final DownloadErrorDialogRunnable owner;
    private final OHActivity activity;

    @Override
    public final void onDismiss(DialogInterface dialog) {
        this.activity.onProgressChanged(DownloadService.DL_PROG_COMPLETE);
    }
}
