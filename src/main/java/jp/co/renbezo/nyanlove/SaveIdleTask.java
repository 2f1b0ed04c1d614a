package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Dialog with no text and no overridden callbacks.
 */
final class SaveIdleTask extends OHDialog {
        final SaveDataManager manager;
        SaveIdleTask(SaveDataManager manager) { super(); this.manager = manager; }
}
