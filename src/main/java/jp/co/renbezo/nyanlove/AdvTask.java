package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

final class AdvTask extends OHDialog {
	final AdvRun run;

	AdvTask(AdvRun run, String title, String message) {
		super(title, message, null);
		this.run = run;
	}

	@Override
	public final void onDismissed() {
		// Closing the dialog in any way returns to the menu.
		run.returnToMain();
	}
}
