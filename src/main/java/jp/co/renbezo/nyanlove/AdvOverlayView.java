package jp.co.renbezo.nyanlove;

import android.content.Context;
import android.graphics.Canvas;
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
		canvas.drawColor(0x00000000);
		canvas.scale(this.run.uiScale, this.run.uiScale);
		// Mode 11 draws the background last, on top of the scene bitmap.
		if (AdvRun.bgBitmap != null && AdvRun.sceneMode != 11) {
			canvas.drawBitmap(AdvRun.bgBitmap, this.run.talkOffsetX, 0.0F, this.run.fadePaint);
		}
		if (AdvRun.sceneBitmap != null) {
			canvas.drawBitmap(AdvRun.sceneBitmap, this.run.talkOffsetX, 0.0F, this.run.bgPaint);
		}
		if (AdvRun.sceneMode == 11) {
			canvas.drawBitmap(AdvRun.bgBitmap, this.run.talkOffsetX, 0.0F, this.run.fadePaint);
		}
	}
}
