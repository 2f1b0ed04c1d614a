package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * One-button dialog that closes the new-game screen when dismissed.
 */
final class NewGameExitAction extends OHDialog {
	final NewGameActivity owner;
	
	NewGameExitAction(NewGameActivity activity, String title, String message) {
		super(title, message, null);
		this.owner = activity;
	}

	@Override
	public final void onDismissed() {
		owner.finish();
	}
}
