/*
 * Recolors the third choice and navigates to 20003 with no mode check, since TextLinkSetupRunnable
 * attaches this listener only in mode 1.
 */
package jp.co.renbezo.nyanlove;

import android.view.View;

final class TextLinkThirdClickListener implements View.OnClickListener {
    final TextLinkSetupRunnable owner;

    TextLinkThirdClickListener(TextLinkSetupRunnable runnable) {
        super();
        owner = runnable;
    }

    @Override
    public final void onClick(View view) {
        owner.owner.choiceViews[2].setTextColor(owner.owner.choiceColors[1]);
        owner.owner.navigate(20003);
    }
}
