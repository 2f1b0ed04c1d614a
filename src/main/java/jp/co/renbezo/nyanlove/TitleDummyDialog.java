package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Placeholder dialog with a message and one button, with no overrides.
 */
final class TitleDummyDialog extends OHDialog {
    final TitleActivity owner;

    /**
     * Its single button runs no code of this class.
     */
    TitleDummyDialog(TitleActivity activity, String message, String positiveText) {
        super(message, positiveText, null);
        owner = activity;
    }
}
