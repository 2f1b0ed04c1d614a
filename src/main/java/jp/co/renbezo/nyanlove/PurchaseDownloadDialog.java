package jp.co.renbezo.nyanlove;

import android.content.Intent;

import jp.co.alnovio.common.OHDialog;

/**
 * Dialog that offers a download. Confirm starts the main activity with the extra mode set to 1 and
 * finishes the purchase screen, while onCancel2 returns to the main screen.
 */
final class PurchaseDownloadDialog extends OHDialog {
        final PurchaseChar purchase;
        PurchaseDownloadDialog(PurchaseChar activity, String message, String positiveText, String negativeText) { super(message, positiveText, negativeText); this.purchase = activity; }
        @Override
        public final void onConfirm() {
                Intent intent = new Intent(purchase.getApplicationContext(), main.class);
                intent.putExtra("mode", 1);
                // The new activity is started before finish, so the purchase screen is only closed
                // once the switch has been requested.
                purchase.startActivity(intent);
                purchase.finish();
        }
        @Override
        public final void onCancel2() {
                purchase.returnToMain();
        }
}
