/*
 * OHDialog that keeps the SaveDataManager it belongs to and overrides no callback.
 */
package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

final class SaveNotFoundDialog extends OHDialog {
        final SaveDataManager manager;
        SaveNotFoundDialog(SaveDataManager manager) { super(); this.manager = manager; }
}
