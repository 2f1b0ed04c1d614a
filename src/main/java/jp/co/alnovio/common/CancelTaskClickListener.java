/*
 * Handles a click on any button of its dialog by calling cancel(true) on the task held in the
 * given FaChgPath's moveTaskRef.
 */
package jp.co.alnovio.common;

import android.content.DialogInterface;

final class CancelTaskClickListener implements DialogInterface.OnClickListener {

    CancelTaskClickListener(FaChgPath path) {
        this.path = path;
    }

    final FaChgPath path;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.path.moveTaskRef.get().cancel(true);
    }
}
