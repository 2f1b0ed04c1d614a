/*
 * Recolors the second choice with choiceColors[1], then navigates to 10002 when
 * TextLinkIndex.selectedMode is 2 and to 20002 for any other mode; the early return keeps both
 * from running.
 */
package jp.co.renbezo.nyanlove;

import android.view.View;

final class TextLinkSecondClickListener implements View.OnClickListener {
    final TextLinkSetupRunnable owner;

    TextLinkSecondClickListener(TextLinkSetupRunnable runnable) {
        super();
        owner = runnable;
    }

    @Override
    public final void onClick(View view) {
        owner.owner.choiceViews[1].setTextColor(owner.owner.choiceColors[1]);

        if (TextLinkIndex.selectedMode == 2) {
            owner.owner.navigate(10002);
            return;
        }

        owner.owner.navigate(20002);
    }
}
