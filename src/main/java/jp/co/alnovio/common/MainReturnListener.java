package jp.co.alnovio.common;

import android.content.DialogInterface;

/**
 * Dismissing the dialog sends progress 10002, which starts the game from the download screen.
 */
final class MainReturnListener implements DialogInterface.OnDismissListener {

    MainReturnListener(DownloadErrorDialogRunnable packageAction, OHActivity act) {
        this.owner = packageAction;
        this.activity = act;
    }

    final DownloadErrorDialogRunnable owner;
    private final OHActivity activity;

    @Override
    public final void onDismiss(DialogInterface dialog) {
        this.activity.onProgressChanged(10002);
    }
}
