package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * The "delete failed" notice (dialog 108007); its text is given to show(), and it overrides no callback.
 */
final class DeleteFailedDialog extends OHDialog {
        final SaveDataManager manager;
        /**
         * Keeps the manager, although no callback here reads it.
         */
        DeleteFailedDialog(SaveDataManager manager) { super(); this.manager = manager; }
}
