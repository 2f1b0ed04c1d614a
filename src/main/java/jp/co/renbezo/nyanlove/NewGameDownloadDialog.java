package jp.co.renbezo.nyanlove;

import android.content.Intent;

import jp.co.alnovio.common.OHDialog;

/**
 * Confirm clears flag 128, prepares a new game and opens main in mode 1.
 */
final class NewGameDownloadDialog extends OHDialog {
	final NewGameActivity owner;
	
	NewGameDownloadDialog(NewGameActivity activity, String message, String positiveText, String negativeText) {
		super(message, positiveText, negativeText);
		this.owner = activity;
	}

	@Override
	public final void onConfirm() {
		owner.getWindow().clearFlags(128);
		NewGameActivity.prepareNewGame(owner);
		Intent intent = new Intent(owner.getApplicationContext(), main.class);
		// 67108864 is Intent.FLAG_ACTIVITY_CLEAR_TOP.
		intent.setFlags(67108864);
		intent.putExtra("mode", 1);
		owner.startActivity(intent);
		owner.finish();
	}
	
	@Override
	public final void onCancel2() {
		
	}
}
