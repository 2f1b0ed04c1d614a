package jp.co.renbezo.nyanlove;

import android.view.View;

/**
 * Opens the purchase confirmation for the item at purchase.currentIndex when that item's state
 * allows it; the clicked view is not used.
 */
public final class PurchaseButtonListener implements View.OnClickListener {
        final PurchaseChar purchase;
        public PurchaseButtonListener(PurchaseChar purchase) {
                this.purchase = purchase;
        }

        @Override
        public final void onClick(View v) {
                // The confirmation opens for any negative state, for item 6 in state 3 or for item
                // 5 in state 4; in every other case the click does nothing.
                if ((purchase.purchaseStates[purchase.currentIndex] < 0) 
                                || ((purchase.currentIndex == 6) && (purchase.purchaseStates[6] == 3))
                                || ((purchase.currentIndex == 5) && (purchase.purchaseStates[5] == 4))) {
                        purchase.showPurchaseConfirm();
                }
        }
}
