package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * The "save failed" notice (dialog 108004); its text is given to show(), and it overrides no callback.
 */
final class SaveFailedDialog extends OHDialog {
        final SaveDataManager manager;
        /**
         * The no-argument OHDialog constructor is used, so nothing is passed to OHDialog here.
         */
        SaveFailedDialog(SaveDataManager manager) { super(); this.manager = manager; }
}
