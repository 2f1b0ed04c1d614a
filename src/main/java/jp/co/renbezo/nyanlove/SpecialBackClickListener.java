/*
 * When the back button is clicked, calls Special.onClosing on the owner and then finishes it.
 */
package jp.co.renbezo.nyanlove;

import android.view.View;

final class SpecialBackClickListener implements View.OnClickListener {
    final Special owner;

    SpecialBackClickListener(Special special) {
        super();
        owner = special;
    }

    @Override
    public final void onClick(View view) {
        Special.onClosing(owner);
        owner.finish();
    }
}
