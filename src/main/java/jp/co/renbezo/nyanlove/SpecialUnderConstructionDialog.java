package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Special's "under construction" notice (dialog 300000), with no overrides.
 */
final class SpecialUnderConstructionDialog extends OHDialog {
    final Special owner;

    /**
     * Built for any row id that selectItem does not handle.
     */
    SpecialUnderConstructionDialog(Special special) {
        super();
        owner = special;
    }
}
