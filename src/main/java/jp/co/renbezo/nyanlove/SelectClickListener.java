package jp.co.renbezo.nyanlove;

import android.view.View;

final class SelectClickListener implements android.view.View.OnClickListener {
	final AdvRun run;
	private final int slotIndex;

	SelectClickListener(AdvRun run, int slotIndex) {
		this.run = run;
		this.slotIndex = slotIndex;
	}

	@Override
	public final void onClick(View view) {
		try {
			// Records each choice once per chapter, label and index; any database error is
			// swallowed so the click always goes on.
			ProgressDbHelper.database = AdvRun.dbHelper.getReadableDatabase();
			if(!ProgressDbHelper.exists("selected", AdvRun.chapter,
					AdvRun.label, this.slotIndex)) {
				ProgressDbHelper.insert("selected", AdvRun.chapter,
						AdvRun.label, this.slotIndex);
			}
		}catch(Exception e ) {
			;
		}
		this.run.selectChoice(view);
	}
}
