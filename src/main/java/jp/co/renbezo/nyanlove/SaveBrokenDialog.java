package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * The "save data is broken" notice (dialog 108006), with only a positive button; confirming does nothing.
 */
final class SaveBrokenDialog extends OHDialog {
        final SaveDataManager manager;
        SaveBrokenDialog(SaveDataManager manager, String message, String positiveText) { super(message, positiveText, null); this.manager = manager; }
        @Override
        public final void onConfirm() {
        }
}
