/*
 * Default OHDialog for the new game screen that only holds its owner.
 */
package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

final class NewGameBannedNameDialog extends OHDialog {
	final NewGameActivity owner;
	
	NewGameBannedNameDialog(NewGameActivity activity) {
		super();
		this.owner = activity;
	}
}
