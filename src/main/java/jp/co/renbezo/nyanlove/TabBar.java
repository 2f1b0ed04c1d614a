/*
 * A vertical, scrollable bar of tabs that drives an OHListActivity's list. buildTabs creates one
 * labeled, touchable container per label. TabTouchListener handles the touches and updates state,
 * savedState and selectedIndex. selectTab highlights one tab and asks the activity to refresh its
 * list, while dismissPanel clears every highlight and hides the list. The activity is held weakly,
 * so each call checks that it still exists.
 */
package jp.co.renbezo.nyanlove;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.alnovio.common.OHActivity;

/**
 * Vertical list of tabs. state is 0 when the panel is closed, 1 when it is open, and 2 while a
 * drag has left a tab; savedState holds the state to restore on release.
 */
public final class TabBar extends RelativeLayout {
        /**
         * Starts at 0, so the panel counts as closed until a tab is released.
         */
        int state = 0;
        int savedState;
        /**
         * The index of the last tab chosen; dismissPanel resets it to 2.
         */
        int selectedIndex;
        /**
         * Parallel arrays of length tabCount, filled by buildTabs.
         */
        TextView[] tabLabels;
        RelativeLayout[] tabContainers;
        int tabCount;
        /**
         * Weak, so the bar does not keep a closed activity in memory.
         */
        private WeakReference activityRef; 
	public TabBar(Context context, OHListActivity activity) {
		super(context);
                activityRef = new WeakReference(activity);
	}

        // Builds one touchable label per entry inside a scroll view
        static void buildTabs(TabBar tabBar, String[] labels) {
                tabBar.tabCount = labels.length;
                tabBar.tabLabels = new TextView[tabBar.tabCount];
                tabBar.tabContainers = new RelativeLayout[tabBar.tabCount];
                RelativeLayout.LayoutParams[] rowLayoutParams = new RelativeLayout.LayoutParams[tabBar.tabCount];
                RelativeLayout.LayoutParams labelLayoutParams =
                        new RelativeLayout.LayoutParams(OHListActivity.tabWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // One params object is shared by all labels, which works because they all use the
                // same width and rule.
                labelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                // Views are created with the application context, not the activity's.
                RelativeLayout container = new RelativeLayout(OHActivity.appContext);
                ScrollView scrollView = new ScrollView(OHActivity.appContext);
                // The container goes inside a ScrollView, so a long list of tabs can scroll.
                scrollView.addView(container);
                for (int i = 0; i < tabBar.tabCount; ++i) {
                        rowLayoutParams[i] = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, OHListActivity.tabHeight);
                        if (i != 0) {
                                // BELOW i places this row under the previous row, whose id is i.
                                rowLayoutParams[i].addRule(RelativeLayout.BELOW, i);
                        }
                        tabBar.tabContainers[i] = new RelativeLayout(OHActivity.appContext);
                        tabBar.tabContainers[i].setId(i + 1);
                        tabBar.tabLabels[i] = new TextView(OHActivity.appContext);
                        tabBar.tabLabels[i].setBackgroundColor(0x6663C7A6);
                        tabBar.tabLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, OHListActivity.tabTextSize);
                        tabBar.tabLabels[i].setTextColor(Color.WHITE);
                        tabBar.tabLabels[i].setText(labels[i]);
                        tabBar.tabLabels[i].setGravity(Gravity.CENTER);
                        tabBar.tabContainers[i].addView(tabBar.tabLabels[i], labelLayoutParams);
                        // Each tab gets its own listener, so a touch is handled with that tab's
                        // bounds.
                        tabBar.tabContainers[i].setOnTouchListener(new TabTouchListener(tabBar));
                        container.addView(tabBar.tabContainers[i], rowLayoutParams[i]);
                }
                // The scroll view is added to the bar once all rows exist.
                tabBar.addView(scrollView);
        }

        public final void refresh() {
                // Does nothing once the activity is gone, leaving listWidth unchanged.
                if (activityRef.get() != null) {
                        // listWidth must be updated before refreshList so the rows it builds
                        // get the new width. For example, 960 - 120 / 2 = 900.
                        OHListAdapter.listWidth = OHListActivity.contentWidth - OHListActivity.sidebarWidth / 2;

                        ((OHListActivity)activityRef.get()).refreshList();
                }
        }

        // Builds the tabs for the given labels; the list stays hidden until a tab is chosen.
        public final void refresh(String[] labels) {
                buildTabs(this, labels);
        }

        public final void selectTab(int index) {
                // The chosen tab gets the same color as the others, but fully opaque instead of
                // translucent.
                tabLabels[index].setBackgroundColor(0xFF63C7A6);
                tabLabels[index].setTextColor(Color.WHITE);

                // Every other tab is reset, so only one tab is highlighted. An index outside 0 to
                // tabCount - 1 throws before selectedIndex changes.
                for (int i = 0; i < tabCount; ++i) {
                        if (index != i) {
                                tabLabels[i].setBackgroundColor(0x6663C7A6);
                                tabLabels[i].setTextColor(Color.WHITE);
                        }
                }

                // selectedIndex is set before refreshList, so the activity can read the new tab
                // when it rebuilds the list.
                selectedIndex = index;

                OHListActivity owner = (OHListActivity)activityRef.get();
                if (owner != null) {
                        owner.refreshList();
                }
        }

        /**
         * Returns true only if the panel was open or in a drag, letting the caller tell whether
         * this call closed something.
         */
        public final boolean dismissPanel() {
                boolean dismissed = false;
                // When the state is already 0, nothing changes and false is returned.
                if (state != 0) {
                        for (int i = 0; i < tabCount; ++i) {
                                tabLabels[i].setBackgroundColor(0x6663C7A6);
                                tabLabels[i].setTextColor(Color.WHITE);
                        }

                        OHListActivity owner = (OHListActivity)activityRef.get();
                        if (owner != null) {
                                // The list is hidden but not refreshed; it stays hidden until a
                                // tab is chosen again.
                                owner.listView.setVisibility(View.INVISIBLE);
                        }

                        state = 0;
                        // Resets the selection to 2 along with the closed state.
                        selectedIndex = 2;
                        dismissed = true;
                }

                return dismissed;
        }
}
