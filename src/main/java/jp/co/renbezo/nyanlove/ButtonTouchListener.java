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
			run.buttonsReady = true;
			run.skipImage.setImageBitmap(run.buttonBitmaps[1]);
			break;
		case MotionEvent.ACTION_MOVE:
			x = event.getX();
			y = event.getY();
			// Moving left of skipX or below skipY cancels the press and restores the dull image.
			if (run.skipX > x || run.skipY < y) {
				run.buttonsReady = false;
				//Put the dull button image in place.
				run.skipImage.setImageBitmap(run.buttonBitmaps[0]);
			}
			break;
		case MotionEvent.ACTION_UP:
			// A cancelled press opens no menu; it only re-arms the flag for the next touch.
			if (!run.buttonsReady) {
				run.buttonsReady = true;
				return ret;
			}
			run.skipImage.setImageBitmap(run.buttonBitmaps[0]);
			run.openOptionsMenu();
			break;
		}
		ret = true;
		return ret;
	}
}
