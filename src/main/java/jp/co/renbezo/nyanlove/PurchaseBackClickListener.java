/*
 * Handles the back button of the purchase screen: it returns to the main screen unless a download
 * prompt is shown instead.
 */
package jp.co.renbezo.nyanlove;

import android.view.View;

final class PurchaseBackClickListener implements View.OnClickListener {
        final PurchaseChar purchase;
        PurchaseBackClickListener(PurchaseChar activity) { this.purchase = activity; }
        @Override
        public final void onClick(View v) {
                // The prompt takes precedence; returnToMain is only called when
                // showDownloadPromptIfNeeded reports that it showed nothing.
                if (!purchase.showDownloadPromptIfNeeded())
                        purchase.returnToMain();
        }
}
