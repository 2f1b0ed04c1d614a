package jp.co.alnovio.common;

import android.content.DialogInterface;

/**
 * Pressing the button only sets the reload flag; the dismiss listener acts on it.
 */
final class CancelFlagListener implements DialogInterface.OnClickListener {

    CancelFlagListener(DownloadErrorDialogRunnable packageAction) {
        this.owner = packageAction;
    }

    final DownloadErrorDialogRunnable owner;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DownloadService.reloadList = true;
    }
}
