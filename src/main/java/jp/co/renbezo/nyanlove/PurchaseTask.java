package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.GameDataManager;
import jp.co.alnovio.common.OHDialog;

final class PurchaseTask extends OHDialog {
        final PurchaseChar purchase;
	PurchaseTask(PurchaseChar activity, String title, String text, String button) { super(title, text, button); this.purchase = activity; }
        @Override
        public final void onConfirm() {
                purchase.showPurchaseResult();
                GameDataManager.unlock(purchase.currentProductId, purchase);
        }
}
