package jp.co.alnovio.common;

import android.content.DialogInterface;

/**
 * Any dismissal, by button or back key, cancels the move task.
 */
final class CancelTaskDismissListener implements DialogInterface.OnDismissListener {

    CancelTaskDismissListener(FaChgPath packageAction) {
        this.path = packageAction;
    }

    final FaChgPath path;

    @Override
    public final void onDismiss(DialogInterface dialog) {
        this.path.moveTaskRef.get().cancel(true);
    }
}
