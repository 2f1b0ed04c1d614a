/*
 * Click handler that finishes the owning TextLinkIndex activity and does no other work.
 */
package jp.co.renbezo.nyanlove;

import android.view.View;

final class TextLinkCloseListener implements View.OnClickListener {
    final TextLinkIndex owner;

    TextLinkCloseListener(TextLinkIndex index) {
        super();
        owner = index;
    }

    @Override
    public final void onClick(View view) {
        owner.finish();
    }
}
