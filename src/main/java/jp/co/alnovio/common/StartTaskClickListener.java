package jp.co.alnovio.common;

import android.content.DialogInterface;

/**
 * The isCurrentDest flag picks which task starts for the chosen destination: the check task for
 * the current one, the move task otherwise.
 */
final class StartTaskClickListener implements DialogInterface.OnClickListener {

    StartTaskClickListener(FaChgPath path) {
        this.path = path;
    }

    final FaChgPath path;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // A destination equal to the current one is only checked, never moved.
        if (this.path.isCurrentDest) {
            FaChgPath.startCheckTask(this.path);
        } else {
            FaChgPath.startMoveTask(this.path);
        }
    }
}
