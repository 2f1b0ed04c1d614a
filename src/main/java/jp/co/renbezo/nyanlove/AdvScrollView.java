/*
 * Log view that works with AdvRun's mode to close the log, or to tell a drag from a tap. When
 * ScrollFitRunnable finds the text shorter than the display, any press closes the log. When the
 * text is taller, a move past a band around the press starts a drag, which turns mode 3 into 30
 * and mode 4 into 31. A release that follows a drag polls scrollY until it settles, then restores
 * the mode. A release with no drag closes the log, going back to the choice layer (mode 8) or to
 * the talk view with its wait cursor.
 */
package jp.co.renbezo.nyanlove;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/*
 * Scroll view for the message log.
 */
final class AdvScrollView extends ScrollView implements Runnable {

	/**
	 * The band is set on each press and read by ACTION_MOVE.
	 */
	private float touchTop;
	private float touchBottom;
	/**
	 * Holds the scrollY of the last reading; a drag ends when two readings match.
	 */
	private int lastScrollY;
	private boolean dragging;
	/**
	 * ScrollFitRunnable sets run.logView.scrollable after each visibility change.
	 */
	public boolean scrollable = false;
	int textHeight;
	final AdvRun run;

	public AdvScrollView(AdvRun run, Context context) {
		super(context);
		this.run = run;
		// The log TextView is created here and stored on run, so the view shares it with AdvRun.
		run.logTextView = new TextView(context);
		run.logTextView.setTextSize(run.logTextSize);
		run.logTextView.setPadding(60, 45, 45, 60);
		run.logTextView.setTextColor(0xFF66421F);
		run.logTextView.setBackgroundColor(Color.TRANSPARENT);
		addView(run.logTextView);
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		// Fills with white at alpha 0xCC behind the log text.
		canvas.drawColor(0xCCFFFFFF);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		boolean retValue = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scrollable) {
				run.logView.setVisibility(View.GONE);
				if (AdvRun.mode == 4 || (AdvRun.mode == 31)) {
					run.choiceLayer.setVisibility(View.VISIBLE);
					AdvRun.mode = 8;
				} else if ((AdvRun.mode == 3) || (AdvRun.mode == 30)) {
					run.talkView.setVisibility(View.VISIBLE);
					run.startWaitCursor();
				}
			} else { //Scrollable: we need to save our Y location for later.
				dragging = false;
				float cy = event.getY(); // for Y axis
				// This is a ±10 px band: a press at y=300 gives 290 to 310, and only a move
				// outside it counts as a drag.
				touchTop = cy - 10.0F;
				touchBottom = cy + 10.0F;
				this.lastScrollY = getScrollY();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				int y = getScrollY();
				// Unmoved since the drag began: run() ends the drag, and the release still reaches the
				// ScrollView.
				if (lastScrollY == y) {
					run();
					break;
				}
				this.lastScrollY = y;
				// The scroll is still changing, for example during a fling. run() is called again
				// in 50 ms and stops once two readings match: 120 then 180 posts again, while 180
				// then 180 ends the drag.
				this.run.handler.postDelayed(this, 50L);
			}
			// This is reached only after a tap. After a drag, either the break above was taken or
			// dragging is still true.
			if (!dragging) {
				if (AdvRun.mode == 31) {
					AdvRun.mode = 4;
				} else if (AdvRun.mode == 30) {
					AdvRun.mode = 3;
				}
				run.logView.setVisibility(View.GONE);
				if (AdvRun.mode == 4 || (AdvRun.mode == 31)) {
					run.choiceLayer.setVisibility(View.VISIBLE);
					AdvRun.mode = 8;
				} else if ((AdvRun.mode == 3) || (AdvRun.mode == 30)) {
					run.talkView.setVisibility(View.VISIBLE);
					run.startWaitCursor();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float cy = event.getY();
			if ((cy < touchTop) || (touchBottom < cy)) {
				this.lastScrollY = getScrollY();
				this.dragging = true;
				if (AdvRun.mode == 4) {
					AdvRun.mode = 31;
				} else if (AdvRun.mode == 3) {
					AdvRun.mode = 30;
				}
			}
			break;
		}
		// retValue is never set true above, so every event also reaches ScrollView, which does the
		// scrolling itself.
		if (!retValue) {
			retValue = super.onTouchEvent(event);
		}
		return retValue;
	}

	@Override
	protected final void onVisibilityChanged(View changedView, int visibility) {
		AdvRun.logCallerMethod();
		// The fit check is posted instead of being run inline, so it runs on a later pass of the
		// UI thread.
		post(new ScrollFitRunnable(this));
	}

	/**
	 * Called by the handler after a drag release. If no drag is under way it does nothing. If
	 * scrollY has not moved since the last reading, it ends the drag and restores 30 to 3 or 31 to
	 * 4. Otherwise it schedules itself again.
	 */
	public final void run() {
		if (this.dragging) {
			int y = getScrollY();
			if (this.lastScrollY == y) {
				this.dragging = false;
				if (AdvRun.mode == 31) {
					AdvRun.mode = 4;
				} else if (AdvRun.mode == 30) {
					AdvRun.mode = 3;
				}
				return;
			}
			this.lastScrollY = y;
			this.run.handler.postDelayed(this, 50L);
		}
	}
}
