package jp.co.renbezo.nyanlove;

import android.view.MotionEvent;
import android.view.View;

final class ButtonTouchListener implements
		android.view.View.OnTouchListener {
	final AdvRun run;

	ButtonTouchListener(AdvRun run) {
		this.run = run;
	}

	public final boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		float x, y;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			run.skipPressed = true;
			run.skipButton.setImageBitmap(run.skipButtonBitmaps[1]);
			break;
		case MotionEvent.ACTION_MOVE:
			x = event.getX();
			y = event.getY();
			// Moving left of skipButtonX or below skipButtonY cancels the press and restores the dull image.
			if (run.skipButtonX > x || run.skipButtonY < y) {
				run.skipPressed = false;
				//Put the dull button image in place.
				run.skipButton.setImageBitmap(run.skipButtonBitmaps[0]);
			}
			break;
		case MotionEvent.ACTION_UP:
			// A cancelled press opens no menu; it only re-arms the flag for the next touch.
			if (!run.skipPressed) {
				run.skipPressed = true;
				return ret;
			}
			run.skipButton.setImageBitmap(run.skipButtonBitmaps[0]);
			run.openOptionsMenu();
			break;
		}
		ret = true;
		return ret;
	}
}
