package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Dialog with no button; confirming does nothing.
 */
final class SaveNoopTask extends OHDialog {
        final SaveDataManager manager;
        SaveNoopTask(SaveDataManager manager, String title, String text) { super(title, text, null); this.manager = manager; }
        @Override
        public final void onConfirm() {
        }
}
