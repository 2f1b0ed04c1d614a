package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Special's "cannot read the file" notice (dialog 140001), with no overrides.
 */
final class SpecialFileErrorDialog extends OHDialog {
    final Special owner;

    /**
     * Keeps the Special that built it. The message comes from Special.onCreateDialog.
     */
    SpecialFileErrorDialog(Special special) {
        super();
        owner = special;
    }
}
