package jp.co.renbezo.nyanlove;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handling for one tab; the tab index comes from the view id, which TabBar sets as index +
 * 1.
 */
final class TabTouchListener implements View.OnTouchListener {
        final TabBar owner;

        float top;
        float bottom;
        float left;
        float right;

        TabTouchListener(TabBar owner) {
                this.owner = owner;
        }

        @Override
        public final boolean onTouch(View tabView, MotionEvent event) {
                int index = tabView.getId() - 1;
                switch (event.getAction()) {
                // The tab bounds are recorded in the parent's coordinates for the later move checks.
                case MotionEvent.ACTION_DOWN:
                        top = owner.tabContainers[index].getTop();
                        bottom = owner.tabContainers[index].getBottom();
                        left = owner.tabContainers[index].getLeft();
                        right = owner.tabContainers[index].getRight();

                        owner.tabLabels[index].setBackgroundColor(0xFF63C7A6);
                        owner.tabLabels[index].setTextColor(Color.WHITE);
                        break;

                // Releasing after dragging away restores the saved state instead of selecting the
                // tab.
                case MotionEvent.ACTION_UP:
                        if (owner.state == 2) {
                                owner.state = owner.savedState;
                        } else {
                                owner.state = 1;
                                owner.selectTab(index);
                        }
                        break;

                // y is shifted by index times the row height to turn view-local coordinates into
                // parent coordinates; this holds only while every row has the same height.
                case MotionEvent.ACTION_MOVE:
                        float x = event.getX();
                        float y = event.getY() + index * owner.tabContainers[index].getHeight(); 
                        if ((x > right) || (x < left) ||  (y > bottom) || (y < top)) {
                                if (owner.selectedIndex != index) {
                                        if (owner.state != 2) {
                                                // savedState is saved only on the first exit, so
                                                // repeated move events do not overwrite it with 2.
                                                owner.savedState = owner.state;
                                        }
                                        owner.state = 2;

                                        owner.tabLabels[index].setBackgroundColor(0x6663C7A6);
                                        owner.tabLabels[index].setTextColor(Color.WHITE);

                                }
                                return false;
                        }
                        break;

                // A drag off the tab gives back the saved state, as on release; otherwise the state
                // is kept.
                case MotionEvent.ACTION_CANCEL:
                        if (owner.state == 2) {
                                owner.state = owner.savedState;
                        }
                        owner.tabLabels[index].setBackgroundColor(0x6663C7A6);
                        owner.tabLabels[index].setTextColor(Color.WHITE);
                        break;
                }

                return true;
        }
}
