package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Default dialog with no callbacks overridden.
 */
final class NewGameStubAction extends OHDialog {
	final NewGameActivity owner;
	
	NewGameStubAction(NewGameActivity activity) {
		super();
		this.owner = activity;
	}
}
