/*
 * Handles a tap on the save list. It switches the manager between modes 10 and 11, copies each
 * entry's slot number and storage flag into parallel arrays, and then hands the position to the
 * manager's onClick.
 */
package jp.co.renbezo.nyanlove;

import android.view.View;
import android.widget.AdapterView;

import java.util.Iterator;

final class SaveListItemClickListener implements AdapterView.OnItemClickListener {
        final SaveDataManager manager;
        SaveListItemClickListener(SaveDataManager manager) {
                this.manager = manager;
        }

        @Override
        public final void onItemClick(AdapterView parent, View view, int position, long id) {
                // Row 0 selects mode 11 and any other row selects mode 10; modes other than 10 and
                // 11 are left unchanged.
                if (position == 0) {
                        if ((manager.mode == 10) || (manager.mode == 11)) {
                                manager.mode = 11;
                        }
                } else {
                        if ((manager.mode == 10) || (manager.mode == 11)) {
                                manager.mode = 10;
                        }
                }

                // New arrays are built on every tap, with one element per list entry.
                manager.slotNumbers = new int[manager.saveList.size()];
                manager.slotExternal = new boolean[manager.saveList.size()];

                int index = 0;
                Iterator iterator = manager.saveList.iterator();
                // The copy keeps list order, so slotNumbers[i] and slotExternal[i] describe the
                // entry at position i; for example, a tap on position 2 matches slotNumbers[2].
                while (iterator.hasNext()) {
                        SaveSlotInfo item = (SaveSlotInfo)iterator.next();
                        manager.slotNumbers[index] = item.slot;
                        manager.slotExternal[index] = item.external;
                        ++index;
                }
                // The view argument is null; manager dispatches only on position.
                manager.onClick(null, position);
        }
}
