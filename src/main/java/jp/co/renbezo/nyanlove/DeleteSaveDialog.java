/*
 * Confirmation dialog that deletes the save whose slot and storage come from the manager's
 * saveNumber and useSdCard, shows dialog 108007 if that fails, then rebuilds the manager's save
 * list; both fields must be set before onConfirm runs.
 */
package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.GameDataManager;
import jp.co.alnovio.common.OHDialog;

final class DeleteSaveDialog extends OHDialog {
        final SaveDataManager manager;
        DeleteSaveDialog(SaveDataManager manager, String message, String positiveText, String negativeText) { super(message, positiveText, negativeText); this.manager = manager; }
        @Override
        public final void onConfirm() {
                try {
                        // A false return and a thrown exception are both reported with the same
                        // dialog 108007.
                        boolean success = GameDataManager.deleteSaveData(manager.useSdCard, manager.saveNumber);
                        if(!success) {
                                manager.showDialog(108007);
                        }
                } catch (Exception e) {
                        manager.showDialog(108007);
                } finally {
                        // The finally block runs on success and on failure, so the list always
                        // matches storage; a new adapter is built because saveList is replaced by
                        // a new list, not refilled.
                        manager.saveList.clear();
                        manager.saveList = manager.loadSaveList();
                        manager.saveListAdapter = new SaveListAdapter(manager.getBaseContext(), manager.saveList);
                        manager.saveListView.setAdapter(manager.saveListAdapter);
                }
        }
}
