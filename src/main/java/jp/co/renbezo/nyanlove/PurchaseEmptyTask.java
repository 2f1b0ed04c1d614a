package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Dialog with no text and no overridden callbacks.
 */
final class PurchaseEmptyTask extends OHDialog {
        final PurchaseChar purchase;
        PurchaseEmptyTask(PurchaseChar activity) { super(); this.purchase = activity; }
}
