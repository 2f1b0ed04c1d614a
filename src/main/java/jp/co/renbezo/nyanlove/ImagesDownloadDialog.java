/*
 * Two-button dialog on the images screen. Confirming opens main in mode 1 and finishes the screen,
 * and cancelling puts the selected image back to its normal bitmap.
 */
package jp.co.renbezo.nyanlove;

import android.content.Intent;

import jp.co.alnovio.common.OHDialog;

final class ImagesDownloadDialog extends OHDialog {
	final ImagesIndex owner;
	
	ImagesDownloadDialog(ImagesIndex activity, String message, String positiveText, String negativeText) {
		super(message, positiveText, negativeText);
		this.owner = activity;
	}

	@Override
	public final void onConfirm() {
		Intent intent = new Intent(owner.getApplicationContext(), main.class);
		intent.putExtra("mode", 1);
		owner.startActivity(intent);
		owner.finish();
	}
	
	@Override
	public final void onCancel2() {
		// Undoes the dim bitmap that ImageTouchListener set on the down event.
		owner.characterImages[owner.selectedIndex].setImageBitmap(owner.characterBitmaps[owner.selectedIndex]);
	}
}
