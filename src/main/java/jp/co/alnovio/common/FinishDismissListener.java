/*
 * Calls finish() on the given FaChgPath each time the attached dialog is dismissed, whatever
 * caused the dismissal.
 */
package jp.co.alnovio.common;

import android.content.DialogInterface;

final class FinishDismissListener implements DialogInterface.OnDismissListener {

    FinishDismissListener(FaChgPath path) {
        this.path = path;
    }

    final FaChgPath path;

    @Override
    public final void onDismiss(DialogInterface dialog) {
        this.path.finish();
    }
}
