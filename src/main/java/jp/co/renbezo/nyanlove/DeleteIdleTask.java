package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Dialog with no text and no overridden callbacks.
 */
final class DeleteIdleTask extends OHDialog {
        final SaveDataManager manager;
        DeleteIdleTask(SaveDataManager manager) { super(); this.manager = manager; }
}
