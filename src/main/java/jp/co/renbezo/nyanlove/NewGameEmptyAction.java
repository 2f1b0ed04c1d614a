package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Default dialog with no callbacks overridden.
 */
final class NewGameEmptyAction extends OHDialog {
	final NewGameActivity owner;
	
	NewGameEmptyAction(NewGameActivity activity) {
		super();
		this.owner = activity;
	}
}
