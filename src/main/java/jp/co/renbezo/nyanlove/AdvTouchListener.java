/*
 * Touch handler for the scene. While run.endingState is above 0, it returns false, and in
 * endingState 2 with mode 10 each event posts run to the handler with no delay. Otherwise it
 * consumes every event, and a release in mode 8 hides the choice layer and sets mode 6.
 */
package jp.co.renbezo.nyanlove;

import android.view.MotionEvent;
import android.view.View;

final class AdvTouchListener implements android.view.View.OnTouchListener {
	private float touchTop;
	private float touchBottom;
	final AdvRun run;

	AdvTouchListener(AdvRun run) {
		this.run = run;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		if (run.endingState > 0) {
			if (run.endingState == 2) {
				if (AdvRun.mode == 10) {
					run.handler.postDelayed(run, 0);
				}
			}
		} else {
			ret = true;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				float cy = event.getY(); // for Y axis
				touchTop = cy - 20.0F;
				touchBottom = cy + 20.0F;
				break;
			case MotionEvent.ACTION_UP:
				event.getY();
				if (AdvRun.mode == 8) {
					run.choiceLayer.setVisibility(View.GONE);
					AdvRun.mode = 6;
				}
				break;
			}
		}
		return ret;
	}
}
