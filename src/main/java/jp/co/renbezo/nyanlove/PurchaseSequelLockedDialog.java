package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Notice that a sequel can be bought only after its first part. It has no text of its own (the
 * caller passes it) and no overridden callbacks.
 */
final class PurchaseSequelLockedDialog extends OHDialog {
        final PurchaseChar purchase;
        PurchaseSequelLockedDialog(PurchaseChar activity) { super(); this.purchase = activity; }
}
