/*
 * Confirmation dialog that writes the current game state over the existing slot held in the
 * manager's saveNumber. Unlike NewSaveDialog, it keeps the slot number and commits only the
 * storage choice to preferences. Any failure shows dialog 108004, and the save list is always
 * rebuilt.
 */
package jp.co.renbezo.nyanlove;

import android.content.SharedPreferences;

import jp.co.alnovio.common.GameDataManager;
import jp.co.alnovio.common.OHDialog;

final class OverwriteSaveDialog extends OHDialog {
        final SaveDataManager manager;
        OverwriteSaveDialog(SaveDataManager manager, String message, String positiveText, String negativeText) { super(message, positiveText, negativeText); this.manager = manager; }
        @Override
        public final void onConfirm() {
                try {
                        // The slot is taken from saveNumber as it stands, so the caller must
                        // already have set it to the slot being overwritten.
                        int slot = manager.saveNumber;
                        byte[] data = AdvRun.makeSaveData();
                        SharedPreferences.Editor editor = manager.prefs.edit();
                        editor.putBoolean("sdcard", manager.useSdCard);
                        // The storage choice is committed before the write is attempted, so it is
                        // kept even if saving then fails.
                        editor.commit();
                        boolean success = GameDataManager.saveData(manager.useSdCard, slot, data);

                        if(!success) {
                                manager.showDialog(108004);
                        }
                } catch (Exception e) {
                        manager.showDialog(108004);
                } finally {
                        // Runs whether the save worked or not, so the list shows what is really
                        // stored.
                        manager.saveList.clear();
                        manager.saveList = manager.loadSaveList();
                        manager.saveListAdapter = new SaveListAdapter(manager.getBaseContext(), manager.saveList);
                        manager.saveListView.setAdapter(manager.saveListAdapter);
                }
        }
}
