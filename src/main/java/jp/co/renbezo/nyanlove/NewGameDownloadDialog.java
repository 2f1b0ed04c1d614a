/*
 * Two-button dialog on the new game screen. Confirming leaves for main and clears the activities
 * above it, and cancelling does nothing.
 */
package jp.co.renbezo.nyanlove;

import android.content.Intent;
import android.view.WindowManager;

import jp.co.alnovio.common.OHDialog;

/**
 * Confirm clears FLAG_KEEP_SCREEN_ON, prepares a new game and opens main in mode 1.
 */
final class NewGameDownloadDialog extends OHDialog {
	final NewGameActivity owner;
	
	NewGameDownloadDialog(NewGameActivity activity, String message, String positiveText, String negativeText) {
		super(message, positiveText, negativeText);
		this.owner = activity;
	}

	@Override
	public final void onConfirm() {
		owner.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// prepareNewGame runs before the intent is built and main is started.
		NewGameActivity.prepareNewGame(owner);
		Intent intent = new Intent(owner.getApplicationContext(), main.class);
		// CLEAR_TOP brings an existing main instance forward and closes every activity above it in
		// the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("mode", 1);
		owner.startActivity(intent);
		owner.finish();
	}
	
	@Override
	public final void onCancel2() {
		
	}
}
