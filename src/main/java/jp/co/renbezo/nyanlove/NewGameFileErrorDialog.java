/*
 * One-button message dialog for the new game screen that finishes the owning activity once the
 * dialog is dismissed.
 */
package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

final class NewGameFileErrorDialog extends OHDialog {
	final NewGameActivity owner;
	
	NewGameFileErrorDialog(NewGameActivity activity, String message, String positiveText) {
		super(message, positiveText, null);
		this.owner = activity;
	}

	@Override
	public final void onDismissed() {
		owner.finish();
	}
}
