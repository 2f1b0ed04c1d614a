/*
 * Click handler for one choice. It records choiceIndex under AdvRun's static chapter and label in
 * the "selected" table, unless that entry already exists. It then passes the clicked view to
 * run.selectChoice.
 */
package jp.co.renbezo.nyanlove;

import android.view.View;

final class SelectClickListener implements android.view.View.OnClickListener {
	final AdvRun run;
	private final int choiceIndex;

	SelectClickListener(AdvRun run, int choiceIndex) {
		this.run = run;
		this.choiceIndex = choiceIndex;
	}

	@Override
	public final void onClick(View view) {
		try {
			ProgressDbHelper.database = AdvRun.dbHelper.getReadableDatabase();
			if(!ProgressDbHelper.exists("selected", AdvRun.chapter,
					AdvRun.label, this.choiceIndex)) {
				ProgressDbHelper.insert("selected", AdvRun.chapter,
						AdvRun.label, this.choiceIndex);
			}
		}catch(Exception e ) {
			;
		}
		// This runs even if recording failed, because the catch above ignores every exception.
		this.run.selectChoice(view);
	}
}
