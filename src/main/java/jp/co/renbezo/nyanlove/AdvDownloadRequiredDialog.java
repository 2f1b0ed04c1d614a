/*
 * A one-button dialog, with no negative text, that calls returnToMain on the owning AdvRun from
 * onDismissed.
 */
package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

final class AdvDownloadRequiredDialog extends OHDialog {
	final AdvRun run;

	AdvDownloadRequiredDialog(AdvRun run, String message, String positiveText) {
		super(message, positiveText, null);
		this.run = run;
	}

	@Override
	public final void onDismissed() {
		run.returnToMain();
	}
}
