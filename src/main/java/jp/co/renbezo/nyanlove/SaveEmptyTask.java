package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

final class SaveEmptyTask extends OHDialog {
        final SaveDataManager manager;
        SaveEmptyTask(SaveDataManager manager) { super(); this.manager = manager; }
}
