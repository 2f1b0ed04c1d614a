package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Default OHDialog for the new game screen that only holds its owner.
 */
final class NewGameNoSaveDataDialog extends OHDialog {
	final NewGameActivity owner;
	
	NewGameNoSaveDataDialog(NewGameActivity activity) {
		super();
		this.owner = activity;
	}
}
