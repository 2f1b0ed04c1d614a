package jp.co.renbezo.nyanlove;

import android.content.Intent;

import jp.co.alnovio.common.OHDialog;

/**
 * Confirm has the screen finish on its next pause and returns to main in mode 3; dismiss
 * restores every image.
 */
final class ImagesStartStoryDialog extends OHDialog {
	final ImagesIndex owner;
	
	ImagesStartStoryDialog(ImagesIndex activity, String message, String positiveText, String negativeText) {
		super(message, positiveText, negativeText);
		this.owner = activity;
	}

	@Override
	public final void onConfirm() {
		// This is requested before startActivity, so the pause that starting main causes already
		// finds the request.
		ImagesIndex.requestFinishOnPause(owner);
		Intent intent = new Intent(owner.getApplicationContext(), main.class);
		intent.putExtra("mode", 3);
		owner.startActivity(intent);
		// Called after startActivity so the fade applies to the transition that was just started.
		owner.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		owner.finish();
	}
	
	@Override
	public final void onDismissed() {
		// Every image gets its own bitmap back, not only the selected one.
		for (int i = 0; i < owner.characterImages.length; ++i) {
			owner.characterImages[i].setImageBitmap(owner.characterBitmaps[i]);
		}
		// Re-arms touch handling after the dialog is dismissed.
		owner.startState = 1;
	}
}
