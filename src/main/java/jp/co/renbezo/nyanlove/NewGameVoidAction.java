package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Default dialog with no callbacks overridden.
 */
final class NewGameVoidAction extends OHDialog {
	final NewGameActivity owner;
	
	NewGameVoidAction(NewGameActivity activity) {
		super();
		this.owner = activity;
	}
}
