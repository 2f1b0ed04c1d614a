/*
 * Recolors the first choice with choiceColors[1], then navigates to 10001 when
 * TextLinkIndex.selectedMode is 2 and to 20001 for any other mode; the early return keeps both
 * from running.
 */
package jp.co.renbezo.nyanlove;

import android.view.View;

final class TextLinkFirstClickListener implements View.OnClickListener {
    final TextLinkSetupRunnable owner;

    TextLinkFirstClickListener(TextLinkSetupRunnable runnable) {
        super();
        owner = runnable;
    }

    @Override
    public final void onClick(View view) {
        owner.owner.choiceViews[0].setTextColor(owner.owner.choiceColors[1]);

        if (TextLinkIndex.selectedMode == 2) {
            owner.owner.navigate(10001);
            return;
        }

        owner.owner.navigate(20001);
    }
}
