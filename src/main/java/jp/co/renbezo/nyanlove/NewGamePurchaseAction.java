package jp.co.renbezo.nyanlove;

import android.content.Intent;

import jp.co.alnovio.common.OHDialog;

/**
 * Confirm prepares a new game and opens the purchase screen, clearing the activities above it.
 */
final class NewGamePurchaseAction extends OHDialog {
	final NewGameActivity owner;
	
	NewGamePurchaseAction(NewGameActivity activity, String title, String message, String option) {
		super(title, message, option);
		this.owner = activity;
	}

	@Override
	public final void onConfirm() {
		owner.getWindow().clearFlags(128);
		NewGameActivity.prepareNewGame(owner);
		Intent intent = new Intent(owner.getApplicationContext(), PurchaseChar.class);
		intent.setFlags(67108864);
		owner.startActivity(intent);
		owner.finish();
	}
	
	@Override
	public final void onCancel2() {
		
	}
}
