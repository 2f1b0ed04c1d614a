package jp.co.alnovio.common;

import android.content.DialogInterface;

/**
 * A dismissal while the move waits on this dialog (back key or 削除せずに終了) cancels the move task.
 */
final class CancelTaskDismissListener implements DialogInterface.OnDismissListener {

    CancelTaskDismissListener(FaChgPath path) {
        this.path = path;
    }

    final FaChgPath path;

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (this.path.busy) {
            this.path.moveTaskRef.get().cancel(true);
        }
    }
}
