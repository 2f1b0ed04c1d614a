package jp.co.alnovio.common;

/**
 * The busy flag marks a move in progress; dismissing while busy cancels the move task.
 */
final class FaChgPathTask extends OHDialog {

    FaChgPathTask(FaChgPath packageAction, String mes1, String mes2, String btn1) {
        super(mes1, mes2, btn1);
        this.path = packageAction;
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
        this.path.busy = false;
    }
}
