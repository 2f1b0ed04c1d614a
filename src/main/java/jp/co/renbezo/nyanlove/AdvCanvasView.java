package jp.co.renbezo.nyanlove;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws the title bitmap while the scene mode is 7.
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
		if (AdvRun.sceneMode == 7) {
			// Scale comes first so menuX and menuY are in unscaled units.
			canvas.scale(this.run.uiScale, this.run.uiScale);
			canvas.drawBitmap(this.run.titleBitmap, this.run.menuX,
					this.run.menuY, this.paint);
		}
	}
}
