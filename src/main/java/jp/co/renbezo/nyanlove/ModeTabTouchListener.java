/*
 * Runs a press-and-release cycle for the save screen's mode tabs, keeping its state on
 * holder.manager. A down event records the tab's bounds and highlights it. A move outside those
 * bounds can set mode to 1 to cancel the press. An up event then either restores the mode saved on
 * down, or commits the tab by setting mode, mode text and a newly loaded save list with a new
 * adapter. The bound fields carry data from down to later moves, so a down event must come first.
 */
package jp.co.renbezo.nyanlove;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

// Handles touches on the mode tabs of SaveModeTabLayout: highlights the touched tab,
// switches the mode and reloads the save list.
/*package*/ final class ModeTabTouchListener implements View.OnTouchListener {
    final SaveModeTabLayout holder;
    float tabRight;
    float tabLeft;
    float tabBottom;
    float tabTop;

    /*package*/ ModeTabTouchListener(SaveModeTabLayout layout) {
        super();
        holder = layout;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Tab view ids start at 1
        int tab = view.getId() - 1;
        boolean inside = true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Example: tabAreaTop 100 and a container 80 high give a vertical range of 100 to
                // 180; tabHorizontalSpace 40 and a width of 200 give 20 to 220.
                tabTop = holder.manager.tabAreaTop;
                tabBottom = tabTop + holder.manager.tabContainers[tab].getHeight();
                tabLeft = holder.manager.tabHorizontalSpace / 2f;
                tabRight = tabLeft + holder.manager.tabContainers[tab].getWidth();
                holder.manager.tabLabels[tab].setBackgroundColor(0xFF63C7A6);
                holder.manager.tabLabels[tab].setTextColor(Color.WHITE);
                // Saved so that an up event after a cancelled press can put the mode back.
                holder.manager.previousMode = holder.manager.mode;
                break;
            case MotionEvent.ACTION_UP: {
                // Mode 1 means the touch left the tab: restore the previous mode
                if (holder.manager.mode == 1) {
                    holder.manager.mode = holder.manager.previousMode;
                    break;
                }

                holder.manager.saveListView.setVisibility(View.VISIBLE);
                holder.manager.tabLabels[tab].setBackgroundColor(0xFF63C7A6);
                holder.manager.tabLabels[tab].setTextColor(Color.WHITE);

                // Every other tab gets the same color at alpha 0x66, about 40 percent opacity, so
                // only the committed tab stays fully opaque.
                for (int j = 0; j < holder.manager.tabCount; j++) {
                    if (tab != j) {
                        holder.manager.tabLabels[j].setBackgroundColor(0x6663C7A6);
                        holder.manager.tabLabels[j].setTextColor(Color.WHITE);
                    }
                }

                switch (tab) {
                    case 0:
                        holder.manager.mode = 10;
                        holder.manager.modeText = "モード:" + holder.manager.tabTitles[0];
                        break;
                    case 1:
                        holder.manager.mode = 20;
                        holder.manager.modeText = "モード:" + holder.manager.tabTitles[1];
                        break;
                    case 2:
                        holder.manager.mode = 30;
                        holder.manager.modeText = "モード:" + holder.manager.tabTitles[2];
                        break;
                }

                // Empties the list the current adapter still holds before a new list and a new
                // adapter replace both.
                if (holder.manager.saveList != null) {
                    holder.manager.saveList.clear();
                }

                holder.manager.selectedTab = tab;
                holder.manager.modeTextView.setText(holder.manager.modeText);
                holder.manager.saveList = holder.manager.loadSaveList();
                holder.manager.saveListAdapter = new SaveListAdapter(holder.manager.getApplicationContext(), holder.manager.saveList);
                holder.manager.saveListView.setAdapter(holder.manager.saveListAdapter);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Check whether the touch has left the tab area.
                float touchX = event.getX();
                float touchY = event.getY();
                inside = !((touchX > tabRight) || (touchX < tabLeft) || (touchY > tabBottom) || (touchY < tabTop));
                if (inside) {
                    break;
                }

                // Leaving the already selected tab does not cancel, so its up event still reloads
                // that tab's list.
                if (holder.manager.selectedTab != tab) {
                    holder.manager.mode = 1;
                    holder.manager.tabLabels[tab].setBackgroundColor(0x6663C7A6);
                    holder.manager.tabLabels[tab].setTextColor(Color.WHITE);
                }
                break;
            }
        }

        // Returns false only for a move outside the tab, which leaves that event to the view
        // itself; every other action is reported as consumed.
        return inside;
    }
}
