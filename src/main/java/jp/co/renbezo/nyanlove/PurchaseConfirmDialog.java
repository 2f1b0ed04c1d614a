package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.GameDataManager;
import jp.co.alnovio.common.OHDialog;

/**
 * Confirmation dialog that, on confirm, shows the purchase result screen and then asks
 * GameDataManager to unlock the current product, passing the activity along.
 */
final class PurchaseConfirmDialog extends OHDialog {
        final PurchaseChar purchase;
	PurchaseConfirmDialog(PurchaseChar activity, String message, String positiveText, String negativeText) { super(message, positiveText, negativeText); this.purchase = activity; }
        @Override
        public final void onConfirm() {
                purchase.showPurchaseResult();
                // The product id is read when the user confirms, so it must still match the item
                // that was confirmed.
                GameDataManager.unlock(purchase.currentProductId, purchase);
        }
}
