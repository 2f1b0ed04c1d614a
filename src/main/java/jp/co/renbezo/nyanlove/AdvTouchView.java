package jp.co.renbezo.nyanlove;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * A View to detect the player's touch event and communicate the response to
 * the appropriate View component.
 *
 */
final class AdvTouchView extends View implements View.OnLongClickListener, View.OnTouchListener {
	
	/**
	 * Only touches within the message box or choice states reach the switch below.
	 */
	private int touchState = 0;		// 0: no touch, 1: touching, 2: long touch
	private float rangeTop;
	private float rangeBottom;
	final AdvRun advRun;
	
	public AdvTouchView(AdvRun parentScreen, Context context) {
		super(context);
		
		advRun = parentScreen;
		setLongClickable(true);
		setOnLongClickListener(this);
		setOnTouchListener(this);
	}
	
	@Override
	public final boolean onLongClick(View v) {
		boolean handled = false;
		if (touchState == 1){	// Touching
			// A long press replays the voice only in scene modes 7 and 5; state 2 makes the
			// following ACTION_UP do nothing.
			if ( (AdvRun.mode == 7 ) || ( AdvRun.mode == 5 ) ){
				if (advRun.playVoice()) {
					touchState = 2;
					handled = true;
				}
			}
		}
		return handled;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent e) {
		boolean handled = false;
		int tapX;
		int tapY;
		
		// Any touch event in ending state 2 of mode 10 re-posts AdvRun immediately.
		if ( (advRun.endingState == 2) && (AdvRun.mode == 10) ){
			advRun.handler.postDelayed(advRun, 0);
		}
		else {
			if ((AdvRun.mode == 10) && (advRun.endingState != 1)){
				// Ignore the touch in this state
			}
			else if (AdvRun.mode == 11){
				// Ignore the touch in this state
			}
			else if (AdvRun.mode == 32) AdvRun.mode = 7;
			else if (AdvRun.mode == 33) AdvRun.mode = 8;
			else {
				switch(e.getAction()){
				
				case MotionEvent.ACTION_DOWN:
					// temporarily store the skipping mode
					if (AdvRun.skipMode == 2 || AdvRun.skipMode == 1){
						advRun.savedSkipChoice = AdvRun.skipMode;
						AdvRun.skipMode = 0;
					}
					
					float touchY = e.getY();
					rangeTop = touchY - 20F;
					rangeBottom = touchY + 20F;
					touchState = 1;
					// Returns false for the press so the long-click listener can still fire.
					return handled;
					
				case MotionEvent.ACTION_UP:
					if (touchState == 2){	// Long touch detected, skip processing
						touchState = 0;
						return handled;
					}
					
					touchState = 0;
					touchY = e.getY();
					
					if (advRun.proceed()){
						// do nothing
					}
					else if (AdvRun.mode == 8){
						advRun.choiceLayer.setVisibility(View.GONE);
						AdvRun.mode = 6;
					}
					else if (AdvRun.mode == 7){
						tapX = (int)e.getX();
						tapY = (int)e.getY();
						
						// tapped in message box area
						if ( (tapX > advRun.sceneLeft) && (tapX < advRun.sceneRight) && (tapY > advRun.talkTop) && (tapY < advRun.sceneBottom) ){
							advRun.cursorView.clearAnimation();
							advRun.cursorView.setVisibility(View.GONE);
							// more message in this pack
							if (advRun.endPos != 0 && advRun.endPos > advRun.stopPos){
								advRun.currentLine++;
								advRun.calcStopPos();
								advRun.currentLine--;
								// With zero delay the text is shown at once by jumping line by
								// line to stopPos.
								if (AdvRun.talkWait == 0) {
									AdvRun.talkDrawPos = advRun.lineStarts[advRun.currentLine + 1];
									if (AdvRun.talkDrawPos < advRun.stopPos && (AdvRun.skipMode == 0)){
										// Each pass jumps to the start of the line after next and
										// moves currentLine one on, until stopPos is reached.
										while (AdvRun.talkDrawPos < advRun.stopPos){
											AdvRun.talkDrawPos = advRun.lineStarts[advRun.currentLine + 2];
											advRun.currentLine++;
										}
									}
								}
								AdvRun.mode = 2;
								advRun.dirtyRect = new Rect(advRun.dirtyLeft, advRun.dirtyTop, advRun.dirtyRight, advRun.dirtyBottom);
								if (advRun.talkTicker != null) advRun.handler.postDelayed(advRun.talkTicker, 0);
								return true;
							}
							AdvRun.mode = 1;
							advRun.handler.postDelayed(advRun, 0);
						}
						// tapped outside message box area
						else{
							advRun.talkView.setVisibility(View.GONE);
							advRun.cursorView.setVisibility(View.GONE);
							AdvRun.mode = 5;
						}
					}
				}
				handled = true;
			}
		}
		return handled;
	}

}
