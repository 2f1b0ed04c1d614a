/*
 * Builds OHDialog with its no-argument constructor and holds the AdvRun.
 */
package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

final class AdvMessageDialog extends OHDialog {
	final AdvRun run;

	AdvMessageDialog(AdvRun run) {
		super();
		this.run = run;
	}
}
