package jp.co.alnovio.common;

import android.content.DialogInterface;

/**
 * The isCurrentDest flag picks which confirm step runs for the chosen destination.
 */
final class ActionClickListener implements DialogInterface.OnClickListener {

    ActionClickListener(FaChgPath packageAction) {
        this.path = packageAction;
    }

    final FaChgPath path;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.path.isCurrentDest) {
            FaChgPath.startCheckTask(this.path);
        } else {
            FaChgPath.startMoveTask(this.path);
        }
    }
}
