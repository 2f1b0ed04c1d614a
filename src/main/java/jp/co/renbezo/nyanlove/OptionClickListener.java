/*
 * Forwards each click to Option.handleAction with the id of the clicked view, so one listener can
 * serve several views told apart by id.
 */
package jp.co.renbezo.nyanlove;

import android.view.View;

final class OptionClickListener implements View.OnClickListener {
        final Option owner;
        OptionClickListener(Option owner) { this.owner = owner; }
        
        @Override
        public final void onClick(View anchorView) {
                owner.handleAction(anchorView.getId());
        }
}
