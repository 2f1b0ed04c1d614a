package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Default dialog with no callbacks overridden.
 */
final class NewGameNopAction extends OHDialog {
	final NewGameActivity owner;
	
	NewGameNopAction(NewGameActivity activity) {
		super();
		this.owner = activity;
	}
}
