package jp.co.renbezo.nyanlove;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;

/**
 * A View to handle the display of the content of a message box.
 *
 */
final class AdvTextView extends View implements Runnable {
	
	private Bitmap plainBitmap;
	private Bitmap namedBitmap;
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
		plainBitmap = BitmapFactory.decodeByteArray(advRun.talkWindowData, 0, advRun.talkWindowData.length);
		namedBitmap = BitmapFactory.decodeByteArray(advRun.talkWindowNData, 0, advRun.talkWindowNData.length);
		
		// Set area to be updated
		advRun.dirtyLeft = (int)(advRun.screenOffsetX * advRun.scale);
		advRun.dirtyRight = (int)( advRun.dirtyLeft + plainBitmap.getWidth() * advRun.scale);
		// This overwrites the width from the plain frame, so the dirty area always follows the
		// named frame's size.
		advRun.dirtyRight = (int)( advRun.dirtyLeft + namedBitmap.getWidth() * advRun.scale);
		advRun.dirtyTop = (int)(advRun.talkBaseY * advRun.scale);
		advRun.dirtyBottom = (int)(advRun.dirtyTop + plainBitmap.getHeight() * advRun.scale);
		// As with the right edge, the named frame's height replaces the plain one's.
		advRun.dirtyBottom = (int)(advRun.dirtyTop + namedBitmap.getHeight() * advRun.scale);
	}
	
	@Override
	protected final void onDraw(Canvas canvas) {
		// Scene modes 6 and 8 leave the message box undrawn.
		if (AdvRun.mode == 6
			|| AdvRun.mode == 8) return;
		
		// Clear the canvas
		canvas.drawColor(Color.TRANSPARENT);
		
		// Scale to the device screen
		canvas.scale(advRun.scale, advRun.scale);
		
		// An empty speaker name selects the plain frame and skips drawing a name.
		if (advRun.speakerName.compareTo("") != 0) {
			canvas.drawBitmap(namedBitmap, advRun.screenOffsetX, advRun.talkBaseY, advRun.textPaint);
			canvas.drawText(advRun.speakerName, advRun.nameX, advRun.nameY, advRun.namePaint);
		}
		else canvas.drawBitmap(plainBitmap, advRun.screenOffsetX, advRun.talkBaseY, advRun.textPaint);	// Draw the background of the message box
		
		if (advRun.talkFaceData != null) {
			// Decoded on every draw while talkFaceData is set; it sits left of textX with an
			// 11-unit gap.
			Bitmap talkBitmap = BitmapFactory.decodeByteArray(advRun.talkFaceData, 0, advRun.talkFaceData.length);
			canvas.drawBitmap(talkBitmap, (int)(advRun.textX - talkBitmap.getWidth() - 11), (int)(advRun.talkBaseY + talkBitmap.getHeight()/2 + 32), advRun.textPaint);
		}
		
		// Draw the text (draw only the drawn part when the message is still printing)
		if (AdvRun.talkDrawPos < advRun.pageText.length()) {
			// Up to three lines show at once; lineStarts holds the start index of each line, and
			// currentLine is the last visible line once the text scrolls past the third.
			if (AdvRun.talkDrawPos < advRun.lineStarts[1] + 1) canvas.drawText(advRun.pageText, advRun.lineStarts[0], AdvRun.talkDrawPos, advRun.textX, advRun.textY, advRun.textPaint);
			else if (AdvRun.talkDrawPos > advRun.lineStarts[1] && AdvRun.talkDrawPos < advRun.lineStarts[2] + 1) {
				canvas.drawText(advRun.pageText, advRun.lineStarts[0], advRun.lineStarts[1], advRun.textX, advRun.textY, advRun.textPaint);
				canvas.drawText(advRun.pageText, advRun.lineStarts[1], AdvRun.talkDrawPos, advRun.textX, advRun.textY + advRun.talkSpacing, advRun.textPaint);
			}
			else if (AdvRun.talkDrawPos >= advRun.lineStarts[advRun.currentLine] && AdvRun.talkDrawPos < advRun.lineStarts[advRun.currentLine+1] + 1) {
				canvas.drawText(advRun.pageText, advRun.lineStarts[advRun.currentLine - 2], advRun.lineStarts[advRun.currentLine - 1], advRun.textX, advRun.textY, advRun.textPaint);
				canvas.drawText(advRun.pageText, advRun.lineStarts[advRun.currentLine - 1], advRun.lineStarts[advRun.currentLine], advRun.textX, advRun.textY + advRun.talkSpacing, advRun.textPaint);
				canvas.drawText(advRun.pageText, advRun.lineStarts[advRun.currentLine], AdvRun.talkDrawPos, advRun.textX, advRun.textY + advRun.talkSpacing*2, advRun.textPaint);
			}
		}
		else {
			// Fully printed: show the last up to three lines ending at currentLine, e.g. currentLine 4
			// with lineCount 5 draws lines 2, 3 and 4.
			int maxLines = advRun.lineCount + 1;
			if (maxLines > 3) maxLines = 3;
			
			for (int i = 0; i < maxLines; i++){
				canvas.drawText(advRun.pageText, advRun.lineStarts[advRun.currentLine - (maxLines - i) + 1], advRun.lineStarts[advRun.currentLine - (maxLines - i) + 2], advRun.textX, advRun.textY + advRun.talkSpacing * i, advRun.textPaint);
			}
		}

	}
	
	@Override
	public final void run() {
		// Widths cover only the current line's printed part, so talkDrawPos must not be below that
		// line's start offset or the array size goes negative.
		float[] widths = new float[AdvRun.talkDrawPos - advRun.lineStarts[advRun.currentLine]];
		advRun.textPaint.getTextWidths(advRun.pageText.substring(advRun.lineStarts[advRun.currentLine], AdvRun.talkDrawPos), widths);
		float widthSum = 0;
		float finalWidth = 0;
		
		// All but the last character sum to the x where the newest character starts; the last
		// width sizes the area to repaint.
		for (int i = 0; i < widths.length - 1; i++) widthSum = widthSum + widths[i];
		if (widths.length > 0) finalWidth = widths[widths.length -1];
		
		// Scale the coordinate to real device screen dimension
		int left = (int)( (advRun.textX - (advRun.halfLineHeight + advRun.lineHeight) + widthSum ) * advRun.scale);
		int right = (int)( (advRun.textX - advRun.halfLineHeight + advRun.lineHeight * 2 + widthSum + finalWidth) * advRun.scale);
		int top = (int)( (advRun.textY - advRun.lineHeight - advRun.halfLineHeight) * advRun.scale );
		int bottom = (int)( (advRun.textY + advRun.halfLineHeight) * advRun.scale );
		// Vertical offsets for the first, second and third visible line.
		int firstLineOffset = (int)( advRun.talkSpacing * 0 * advRun.scale );
		int secondLineOffset = (int)( advRun.talkSpacing * 1 * advRun.scale );
		int thirdLineOffset = (int)( advRun.talkSpacing * 2 * advRun.scale );
		
		// Remove pending draw actions
		advRun.handler.removeCallbacks(this);
		
		// Keeps ticking until stopPos, hiding the continue cursor meanwhile.
		if (AdvRun.talkDrawPos < advRun.stopPos){
			advRun.handler.postDelayed(this, AdvRun.talkWait);
			advRun.cursorView.clearAnimation();
			advRun.cursorView.setVisibility(View.GONE);
		} else {
			// The message has been fully drawn
			advRun.startWaitCursor();
		}
		
		// charTimer of zero repaints the whole box; otherwise only a small rect around the newest
		// character on its line.
		if (advRun.charTimer == 0) advRun.dirtyRect = new Rect(advRun.dirtyLeft, advRun.dirtyTop, advRun.dirtyRight, advRun.dirtyBottom);
		else if (AdvRun.talkDrawPos <= advRun.lineStarts[1]) advRun.dirtyRect = new Rect(left, top + firstLineOffset, right, bottom + firstLineOffset);
		else if (AdvRun.talkDrawPos > advRun.lineStarts[1] && AdvRun.talkDrawPos < advRun.lineStarts[2] + 1) advRun.dirtyRect = new Rect(left, top + secondLineOffset, right, bottom + secondLineOffset);
		else advRun.dirtyRect = new Rect(left, top + thirdLineOffset, right, bottom + thirdLineOffset);
		
		// Update the talking count
		if (AdvRun.mode == 2){
			// Advance to the next line group once the position reaches the next line's start, but
			// never past lineCount.
			if (AdvRun.talkDrawPos >= advRun.lineStarts[advRun.currentLine + 1]){
				if (advRun.currentLine < advRun.lineCount) advRun.currentLine++;
			}
			AdvRun.talkDrawPos++;
			advRun.charTimer++;
			// Reset every lineChars ticks or at a line start, forcing a full-box repaint on the
			// next tick.
			if (advRun.charTimer >= advRun.lineChars || AdvRun.talkDrawPos >= advRun.lineStarts[advRun.currentLine + 1]){
				advRun.charTimer=0;
			}
		}
		
		// Redraw
		invalidate(advRun.dirtyRect);
		
		if (AdvRun.talkDrawPos >= advRun.stopPos){
			// Auto play is enabled
			if (AdvRun.skipMode == 2){
				// Auto play waits four text delays before AdvRun moves on; if the pack holds more
				// text, the next stop is computed with currentLine temporarily one higher, and
				// typing restarts.
				advRun.handler.postDelayed(advRun, 4 * AdvRun.talkWait);
				if ((advRun.endPos != 0) && (advRun.endPos > advRun.stopPos)){
					advRun.currentLine++;
					advRun.calcStopPos();
					advRun.currentLine--;
					AdvRun.mode = 2;
					if (advRun.charTimer != 0) advRun.charTimer = 0;
					if (advRun.talkTicker != null) advRun.handler.postDelayed(advRun.talkTicker, 0);
				} else AdvRun.mode = 1;
			}
			// Read scenes mode is enabled
			else if (AdvRun.skipMode == 1){
				// Any database failure leaves passed at its previous value.
				try {
					ProgressDbHelper.database = AdvRun.dbHelper.getReadableDatabase();
					AdvRun.passed = ProgressDbHelper.exists("passed", AdvRun.chapter, AdvRun.label, AdvRun.page);
				}
				catch (Exception ex) {}

				// Already-read scenes advance like auto play; an unread one stops skipping and
				// lets the screen sleep.
				if (AdvRun.passed) {
					advRun.handler.postDelayed(advRun, 4 * AdvRun.talkWait);
					if ((advRun.endPos != 0) && (advRun.endPos > advRun.stopPos)) {
						advRun.currentLine++;
						advRun.calcStopPos();
						advRun.currentLine--;
						AdvRun.mode = 2;
						if (advRun.charTimer != 0) advRun.charTimer = 0;
						if (advRun.talkTicker != null) advRun.handler.postDelayed(advRun.talkTicker, 0);
					}
					else AdvRun.mode = 1;

					advRun.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	// screen will keep on
				}
				else {
					advRun.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	// screen can be turned off (by phone settings)
					advRun.startWaitCursor();
				}
			}
		}
	}
}
