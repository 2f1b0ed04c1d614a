package jp.co.renbezo.nyanlove;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;

/**
 * A View to handle the display of the content of a message box.
 *
 */
final class AdvTextView extends View implements Runnable {
	
	private Bitmap plainBitmap;
	private Bitmap textBitmap;
	final AdvRun advRun;
	
	public AdvTextView(AdvRun parentScreen, Context context) {
		super(context);
		
		advRun = parentScreen;
		advRun.talkTicker = this;
		
		// Decode the message box images
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		// Both frames are decoded once here; the named variant is drawn when a speaker name is
		// set, the plain one otherwise.
		plainBitmap = BitmapFactory.decodeByteArray(advRun.stmtalkBytes, 0, advRun.stmtalkBytes.length);
		textBitmap = BitmapFactory.decodeByteArray(advRun.stmtalkNBytes, 0, advRun.stmtalkNBytes.length);
		
		// Set area to be updated
		advRun.dirtyLeft = (int)(advRun.baseX * advRun.uiScale);
		advRun.dirtyRight = (int)( advRun.dirtyLeft + plainBitmap.getWidth() * advRun.uiScale);
		// This overwrites the width from the plain frame, so the dirty area always follows the
		// named frame's size.
		advRun.dirtyRight = (int)( advRun.dirtyLeft + textBitmap.getWidth() * advRun.uiScale);
		advRun.dirtyTop = (int)(advRun.baseY * advRun.uiScale);
		advRun.dirtyBottom = (int)(advRun.dirtyTop + plainBitmap.getHeight() * advRun.uiScale);
		// As with the right edge, the named frame's height replaces the plain one's.
		advRun.dirtyBottom = (int)(advRun.dirtyTop + textBitmap.getHeight() * advRun.uiScale);
	}
	
	@Override
	protected final void onDraw(Canvas canvas) {
		// Scene modes 6 and 8 leave the message box undrawn.
		if (AdvRun.sceneMode == 6
			|| AdvRun.sceneMode == 8) return;
		
		// Clear the canvas
		canvas.drawColor(0x00000000);
		
		// Scale to the device screen
		canvas.scale(advRun.uiScale, advRun.uiScale);
		
		// An empty speaker name selects the plain frame and skips drawing a name.
		if (advRun.speakerName.compareTo("") != 0) {
			canvas.drawBitmap(textBitmap, advRun.baseX, advRun.baseY, advRun.textPaint);
			canvas.drawText(advRun.speakerName, advRun.nameX, advRun.dialogY, advRun.titlePaint);
		}
		else canvas.drawBitmap(plainBitmap, advRun.baseX, advRun.baseY, advRun.textPaint);	// Draw the background of the message box
		
		if (advRun.talkFrameBytes != null) {
			// Decoded on every draw while talkFrameBytes is set; it sits left of textX with an
			// 11-unit gap.
			Bitmap talkBitmap = BitmapFactory.decodeByteArray(advRun.talkFrameBytes, 0, advRun.talkFrameBytes.length);
			canvas.drawBitmap(talkBitmap, (int)(advRun.textX - talkBitmap.getWidth() - 11), (int)(advRun.baseY + talkBitmap.getHeight()/2 + 32), advRun.textPaint);
		}
		
		// Draw the text (draw only the drawn part when the message is still printing)
		if (AdvRun.talkDrawPos < advRun.currentLine.length()) {
			// Up to three lines show at once; lineOffsets holds the start index of each line, and
			// lineGroup is the last visible line once the text scrolls past the third.
			if (AdvRun.talkDrawPos < advRun.lineOffsets[1] + 1) canvas.drawText(advRun.currentLine, advRun.lineOffsets[0], AdvRun.talkDrawPos, advRun.textX, advRun.textY, advRun.textPaint);
			else if (AdvRun.talkDrawPos > advRun.lineOffsets[1] && AdvRun.talkDrawPos < advRun.lineOffsets[2] + 1) {
				canvas.drawText(advRun.currentLine, advRun.lineOffsets[0], advRun.lineOffsets[1], advRun.textX, advRun.textY, advRun.textPaint);
				canvas.drawText(advRun.currentLine, advRun.lineOffsets[1], AdvRun.talkDrawPos, advRun.textX, advRun.textY + advRun.talkSpacing, advRun.textPaint);
			}
			else if (AdvRun.talkDrawPos >= advRun.lineOffsets[advRun.lineGroup] && AdvRun.talkDrawPos < advRun.lineOffsets[advRun.lineGroup+1] + 1) {
				canvas.drawText(advRun.currentLine, advRun.lineOffsets[advRun.lineGroup - 2], advRun.lineOffsets[advRun.lineGroup - 1], advRun.textX, advRun.textY, advRun.textPaint);
				canvas.drawText(advRun.currentLine, advRun.lineOffsets[advRun.lineGroup - 1], advRun.lineOffsets[advRun.lineGroup], advRun.textX, advRun.textY + advRun.talkSpacing, advRun.textPaint);
				canvas.drawText(advRun.currentLine, advRun.lineOffsets[advRun.lineGroup], AdvRun.talkDrawPos, advRun.textX, advRun.textY + advRun.talkSpacing*2, advRun.textPaint);
			}
		}
		else {
			// Fully printed: show the last up to three lines ending at lineGroup, e.g. lineGroup 4
			// with lineIndex 5 draws lines 2, 3 and 4.
			int maxLines = advRun.lineIndex + 1;
			if (maxLines > 3) maxLines = 3;
			
			for (int i = 0; i < maxLines; i++){
				canvas.drawText(advRun.currentLine, advRun.lineOffsets[advRun.lineGroup - (maxLines - i) + 1], advRun.lineOffsets[advRun.lineGroup - (maxLines - i) + 2], advRun.textX, advRun.textY + advRun.talkSpacing * i, advRun.textPaint);
			}
		}

	}
	
	@Override
	public final void run() {
		// Widths cover only the current line's printed part, so talkDrawPos must not be below that
		// line's start offset or the array size goes negative.
		float[] widths = new float[AdvRun.talkDrawPos - advRun.lineOffsets[advRun.lineGroup]];
		advRun.textPaint.getTextWidths(advRun.currentLine.substring(advRun.lineOffsets[advRun.lineGroup], AdvRun.talkDrawPos), widths);
		float widthSum = 0;
		float finalWidth = 0;
		
		// All but the last character sum to the x where the newest character starts; the last
		// width sizes the area to repaint.
		for (int i = 0; i < widths.length - 1; i++) widthSum = widthSum + widths[i];
		if (widths.length > 0) finalWidth = widths[widths.length -1];
		
		// Scale the coordinate to real device screen dimension
		int left = (int)( (advRun.textX - (advRun.margin + advRun.talkGap) + widthSum ) * advRun.uiScale);
		int right = (int)( (advRun.textX - advRun.margin + advRun.talkGap * 2 + widthSum + finalWidth) * advRun.uiScale);
		int top = (int)( (advRun.textY - advRun.talkGap - advRun.margin) * advRun.uiScale );
		int bottom = (int)( (advRun.textY + advRun.margin) * advRun.uiScale );
		// Vertical offsets for the first, second and third visible line.
		int y2 = (int)( advRun.talkSpacing * 0 * advRun.uiScale );
		int y3 = (int)( advRun.talkSpacing * 1 * advRun.uiScale );
		int y4 = (int)( advRun.talkSpacing * 2 * advRun.uiScale );
		
		// Remove pending draw actions
		advRun.handler.removeCallbacks(this);
		
		// Keeps ticking until stopPos, hiding the continue cursor meanwhile.
		if (AdvRun.talkDrawPos < advRun.stopPos){
			advRun.handler.postDelayed(this, AdvRun.textDelay);
			advRun.cursorView.clearAnimation();
			advRun.cursorView.setVisibility(View.GONE);
		} else {
			// The message has been fully drawn
			advRun.showTalkFade();
		}
		
		// pauseTicks of zero repaints the whole box; otherwise only a small rect around the newest
		// character on its line.
		if (advRun.pauseTicks == 0) advRun.dirtyRect = new Rect(advRun.dirtyLeft, advRun.dirtyTop, advRun.dirtyRight, advRun.dirtyBottom);
		else if (AdvRun.talkDrawPos <= advRun.lineOffsets[1]) advRun.dirtyRect = new Rect(left, top + y2, right, bottom + y2);
		else if (AdvRun.talkDrawPos > advRun.lineOffsets[1] && AdvRun.talkDrawPos < advRun.lineOffsets[2] + 1) advRun.dirtyRect = new Rect(left, top + y3, right, bottom + y3);
		else advRun.dirtyRect = new Rect(left, top + y4, right, bottom + y4);
		
		// Update the talking count
		if (AdvRun.sceneMode == 2){
			// Advance to the next line group once the position reaches the next line's start, but
			// never past lineIndex.
			if (AdvRun.talkDrawPos >= advRun.lineOffsets[advRun.lineGroup + 1]){
				if (advRun.lineGroup < advRun.lineIndex) advRun.lineGroup++;
			}
			AdvRun.talkDrawPos++;
			advRun.pauseTicks++;
			// Reset every lineWidth ticks or at a line start, forcing a full-box repaint on the
			// next tick.
			if (advRun.pauseTicks >= advRun.lineWidth || AdvRun.talkDrawPos >= advRun.lineOffsets[advRun.lineGroup + 1]){
				advRun.pauseTicks=0;
			}
		}
		
		// Redraw
		invalidate(advRun.dirtyRect);
		
		if (AdvRun.talkDrawPos >= advRun.stopPos){
			// Auto play is enabled
			if (AdvRun.skipMode == 2){
				// Auto play waits four text delays before AdvRun moves on; if the pack holds more
				// text, the next stop is computed with lineGroup temporarily one higher, and
				// typing restarts.
				advRun.handler.postDelayed(advRun, 4 * AdvRun.textDelay);
				if ((advRun.oneEnd != 0) && (advRun.oneEnd > advRun.stopPos)){
					advRun.lineGroup++;
					advRun.updateTalkStop();
					advRun.lineGroup--;
					AdvRun.sceneMode = 2;
					if (advRun.pauseTicks != 0) advRun.pauseTicks = 0;
					if (advRun.talkTicker != null) advRun.handler.postDelayed(advRun.talkTicker, 0);
				} else AdvRun.sceneMode = 1;
			}
			// Read scenes mode is enabled
			else if (AdvRun.skipMode == 1){
				// Any database failure leaves scenePassed at its previous value.
				try {
					ProgressDbHelper.database = AdvRun.dbHelper.getReadableDatabase();
					AdvRun.scenePassed = ProgressDbHelper.exists("passed", AdvRun.chapter, AdvRun.label, AdvRun.page);
				}
				catch (Exception ex) {}

				// Already-read scenes advance like auto play; an unread one stops skipping and
				// lets the screen sleep.
				if (AdvRun.scenePassed) {
					advRun.handler.postDelayed(advRun, 4 * AdvRun.textDelay);
					if ((advRun.oneEnd != 0) && (advRun.oneEnd > advRun.stopPos)) {
						advRun.lineGroup++;
						advRun.updateTalkStop();
						advRun.lineGroup--;
						AdvRun.sceneMode = 2;
						if (advRun.pauseTicks != 0) advRun.pauseTicks = 0;
						if (advRun.talkTicker != null) advRun.handler.postDelayed(advRun.talkTicker, 0);
					}
					else AdvRun.sceneMode = 1;

					advRun.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	// screen will keep on
				}
				else {
					advRun.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	// screen can be turned off (by phone settings)
					advRun.showTalkFade();
				}
			}
		}
	}
}
