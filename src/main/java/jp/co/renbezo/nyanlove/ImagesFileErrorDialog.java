/*
 * One-button message dialog for the images screen that finishes the owning activity however the
 * dialog is dismissed.
 */
package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

final class ImagesFileErrorDialog extends OHDialog {
	final ImagesIndex owner;
	
	ImagesFileErrorDialog(ImagesIndex activity, String message, String positiveText) {
		super(message, positiveText, null);
		this.owner = activity;
	}

	@Override
	public final void onDismissed() {
        owner.finish();
	}
}
