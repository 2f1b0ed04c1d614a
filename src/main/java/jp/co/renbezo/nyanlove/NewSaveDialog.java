package jp.co.renbezo.nyanlove;

import android.content.SharedPreferences;

import jp.co.alnovio.common.GameDataManager;
import jp.co.alnovio.common.OHDialog;

/**
 * Picks the next slot after the stored counter, wrapping from 100 back to 1 and skipping slots
 * already in use.
 */
final class NewSaveDialog extends OHDialog {
        final SaveDataManager manager;
        NewSaveDialog(SaveDataManager manager, String message, String positiveText, String negativeText) { super(message, positiveText, negativeText); this.manager = manager; }
        @Override
        public final void onConfirm() {
                // With no stored counter, getInt returns 0, so the first save goes to slot 1. A
                // counter of 99 gives 100, which wraps to 1.
                manager.saveNumber = manager.prefs.getInt("savenum", 0) + 1;
                if (manager.saveNumber >= 100) {
                        manager.saveNumber = 1;
                }
                // saveSlots and saveCount come from the last loadSaveList and cover both storages,
                // slot 0 included. Example: with counter 4 and slots 5 and 6 taken, the result is
                // 7.
                for (int i = 0; i < manager.saveCount; ++i) {
                        if (manager.saveSlots[i].slot == manager.saveNumber) {
                                // Setting i to -1 restarts the scan after each increment, so the
                                // final number clashes with no slot. The bump can pass 99, and the
                                // loop does not end if every value is taken.
                                i = -1;
                                ++manager.saveNumber;
                        }
                }

                SharedPreferences.Editor editor = manager.prefs.edit();
                // The counter is stored before the save, so a failed save still advances it.
                editor.putInt("savenum", manager.saveNumber);
                editor.putBoolean("sdcard", manager.useSdCard);
                editor.commit();
                try {
                        int slot = manager.saveNumber;
                        byte[] data = AdvRun.makeSaveData();
                        // The storage is useSdCard, the one of the tapped row, and it is also
                        // stored as the "sdcard" preference above.
                        boolean success = GameDataManager.saveData(manager.useSdCard, slot, data);

                        if(!success) {
                                manager.showDialog(108004);
                        }
                } catch (Exception e) {
                        manager.showDialog(108004);
                } finally {
                        // The list is rebuilt in finally, so it shows the current saves even after
                        // a failed save.
                        manager.saveList.clear();
                        manager.saveList = manager.loadSaveList();
                        manager.saveListAdapter = new SaveListAdapter(manager.getBaseContext(), manager.saveList);
                        manager.saveListView.setAdapter(manager.saveListAdapter);
                }
        }
}
