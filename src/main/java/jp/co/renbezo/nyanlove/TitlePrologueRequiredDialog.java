/*
 * One-button OHDialog for TitleActivity, built from a message and button text, whose onDismissed
 * does nothing and cannot be overridden.
 */
package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

final class TitlePrologueRequiredDialog extends OHDialog {
    final TitleActivity owner;

    TitlePrologueRequiredDialog(TitleActivity activity, String message, String positiveText) {
        super(message, positiveText, null);
        owner = activity;
    }

    @Override
    public final void onDismissed() {}
}
