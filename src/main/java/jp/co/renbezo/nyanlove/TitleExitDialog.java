/*
 * Both buttons finish the title activity; cancel also ends the whole process with System.exit(0)
 * right after finish is requested.
 */
package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

final class TitleExitDialog extends OHDialog {
    final TitleActivity owner;

    TitleExitDialog(TitleActivity activity, String message, String positiveText, String negativeText) {
        super(message, positiveText, negativeText);
        owner = activity;
    }

    @Override
    public final void onConfirm() {
        owner.finish();
    }

    @Override
    public final void onCancel2() {
        owner.finish();
        System.exit(0);
    }
}
