/*
 * Builds the save screen's column of mode tabs from the manager's tabCount, tabTitles, tabWidth,
 * tabHeight and tabTextSize, storing each container and label in the manager's arrays. Each
 * container gets its own ModeTabTouchListener bound to this layout. It then hides one tab based on
 * the static SaveDataManager.mode. The manager's tabContainers and tabLabels arrays must already
 * hold at least tabCount elements.
 */
package jp.co.renbezo.nyanlove;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class SaveModeTabLayout extends RelativeLayout {
        final SaveDataManager manager;
	public SaveModeTabLayout(SaveDataManager manager, Context context) {
		super(context);
                this.manager = manager;

                RelativeLayout.LayoutParams layoutParams = null;
                // One set of layout params per tab, because each tab after the first needs its own
                // BELOW rule.
                RelativeLayout.LayoutParams tabTopLayoutParams[] = new RelativeLayout.LayoutParams[manager.tabCount];
                // This single params object is shared by every label; that works because all
                // labels use the same width and rule.
                RelativeLayout.LayoutParams labelLayoutParams = 
                        new RelativeLayout.LayoutParams(manager.tabWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                
                labelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

                layoutParams =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                // The tabs are stacked inside this column rather than directly in the layout.
                RelativeLayout tabColumn = new RelativeLayout(context);
                addView(tabColumn, layoutParams);

                for (int i = 0; i < manager.tabCount; ++i) {
                        tabTopLayoutParams[i] =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, manager.tabHeight);
                        if (i != 0) {
                                // BELOW i refers to the previous tab's container, whose id is i.
                                // For example, tab 2 has id 3 and sits below id 2, which is tab 1.
                                tabTopLayoutParams[i].addRule(RelativeLayout.BELOW, i);
                        }

                        manager.tabContainers[i] = new RelativeLayout(context);
                        // Ids start at 1, which keeps every tab's id distinct from 0.
                        manager.tabContainers[i].setId(i + 1);
                        manager.tabContainers[i].setVisibility(View.VISIBLE);

                        manager.tabLabels[i] = new TextView(context);
                        // Unselected tabs get a translucent version of the highlight color.
                        manager.tabLabels[i].setBackgroundColor(0x6663C7A6);
                        manager.tabLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, manager.tabTextSize);
                        manager.tabLabels[i].setTextColor(Color.WHITE);
                        manager.tabLabels[i].setText(manager.tabTitles[i]);
                        manager.tabLabels[i].setGravity(Gravity.CENTER);
                        manager.tabContainers[i].addView(manager.tabLabels[i], labelLayoutParams);

                        // A new listener per tab, each holding this layout.
                        manager.tabContainers[i].setOnTouchListener(new ModeTabTouchListener(this));
                        tabColumn.addView(manager.tabContainers[i], tabTopLayoutParams[i]);
                }

                // mode 1 hides tab 1 and mode 2 hides tab 0; both need tabCount to be at
                // least 2.
                if (SaveDataManager.mode == 1) {
			manager.tabContainers[1].setVisibility(View.GONE);
                } else if (SaveDataManager.mode == 2) {
			manager.tabContainers[0].setVisibility(View.GONE);
                }
	}
}
