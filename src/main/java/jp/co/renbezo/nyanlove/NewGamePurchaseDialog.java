/*
 * Two-button dialog on the new game screen. Confirming clears keep-screen-on, prepares a new game,
 * opens PurchaseChar with the activities above it cleared, and then finishes. Cancelling does
 * nothing.
 */
package jp.co.renbezo.nyanlove;

import android.content.Intent;
import android.view.WindowManager;

import jp.co.alnovio.common.OHDialog;

final class NewGamePurchaseDialog extends OHDialog {
	final NewGameActivity owner;
	
	NewGamePurchaseDialog(NewGameActivity activity, String message, String positiveText, String negativeText) {
		super(message, positiveText, negativeText);
		this.owner = activity;
	}

	@Override
	public final void onConfirm() {
		owner.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		NewGameActivity.prepareNewGame(owner);
		Intent intent = new Intent(owner.getApplicationContext(), PurchaseChar.class);
		// No mode extra is added here, unlike the dialogs that open main.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		owner.startActivity(intent);
		owner.finish();
	}
	
	@Override
	public final void onCancel2() {
		
	}
}
