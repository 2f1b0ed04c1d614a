package jp.co.alnovio.common;

/**
 * Dialog 102103, shown when some files could not be moved: confirming completes the move anyway.
 * The busy flag marks a move in progress; dismissing while busy cancels the move task.
 */
final class FaChgPathMoveErrorDialog extends OHDialog {

    FaChgPathMoveErrorDialog(FaChgPath path, String message, String positiveText, String negativeText) {
        super(message, positiveText, negativeText);
        this.path = path;
    }

    final FaChgPath path;

    @Override
    public final void onCancel2() {
    }

    @Override
    public final void onConfirm() {
        // Confirming clears busy first so the following dismissal does not cancel the task.
        this.path.busy = false;
    }

    @Override
    public final void onDismissed() {
        if (this.path.busy) {
            this.path.moveTaskRef.get().cancel(true);
        }
        // busy is cleared on every dismissal, whichever button closed the dialog.
        this.path.busy = false;
    }
}
