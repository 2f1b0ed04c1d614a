/*
 * Chains dialogs: when the attached dialog is dismissed, the FaChgPath opens dialog 102102 next.
 */
package jp.co.alnovio.common;

import android.content.DialogInterface;

final class ShowDialogDismissListener implements DialogInterface.OnDismissListener {

    ShowDialogDismissListener(FaChgPath path) {
        this.path = path;
    }

    final FaChgPath path;

    @Override
    public final void onDismiss(DialogInterface dialog) {
        this.path.showDialog(102102);
    }
}
