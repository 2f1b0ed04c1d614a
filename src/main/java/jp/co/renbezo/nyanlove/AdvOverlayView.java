/*
 * Paints AdvRun's static workBitmap and screenBitmap, scaled by run.scale and shifted horizontally
 * by screenOffsetX. AdvRun.mode sets the stacking: in mode 11 workBitmap lands on top of
 * screenBitmap, and otherwise it lies beneath.
 */
package jp.co.renbezo.nyanlove;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

/**
 * Draws the background and scene bitmaps.
 */
final class AdvOverlayView extends View {

	final AdvRun run;

	public AdvOverlayView(AdvRun run, Context context) {
		super(context);
		this.run = run;
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		canvas.scale(this.run.scale, this.run.scale);
		if (AdvRun.workBitmap != null && AdvRun.mode != 11) {
			canvas.drawBitmap(AdvRun.workBitmap, this.run.screenOffsetX, 0.0F, this.run.overlayPaint);
		}
		if (AdvRun.screenBitmap != null) {
			canvas.drawBitmap(AdvRun.screenBitmap, this.run.screenOffsetX, 0.0F, this.run.screenPaint);
		}
		// There is no null check in this branch, so workBitmap must be set whenever mode is 11.
		if (AdvRun.mode == 11) {
			canvas.drawBitmap(AdvRun.workBitmap, this.run.screenOffsetX, 0.0F, this.run.overlayPaint);
		}
	}
}
