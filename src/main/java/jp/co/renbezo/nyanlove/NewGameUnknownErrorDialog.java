package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Default OHDialog for the new game screen that keeps only a reference to its owner.
 */
final class NewGameUnknownErrorDialog extends OHDialog {
	final NewGameActivity owner;
	
	NewGameUnknownErrorDialog(NewGameActivity activity) {
		super();
		this.owner = activity;
	}
}
