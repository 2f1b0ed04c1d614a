package jp.co.renbezo.nyanlove;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws the continue cursor bitmap while the scene mode is 7.
 */
final class AdvCanvasView extends View {

	Paint paint;
	final AdvRun run;

	public AdvCanvasView(AdvRun run, Context context) {
		super(context);
		this.paint = new Paint();
		this.run = run;
		this.paint.setFilterBitmap(true);
	}

	@Override
	public final void onDraw(Canvas canvas) {
		// Draws nothing in any other scene mode.
		if (AdvRun.mode == 7) {
			// Scale comes first so cursorX and cursorY are in unscaled units.
			canvas.scale(this.run.scale, this.run.scale);
			canvas.drawBitmap(this.run.controlBitmap, this.run.cursorX,
					this.run.cursorY, this.paint);
		}
	}
}
