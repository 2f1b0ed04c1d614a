/*
 * Handles touches on the character images of ImagesIndex and keeps the gesture state in
 * owner.startState: 1 is armed, 2 means the press was cancelled by moving out, and 3 means the
 * press was released. A down event while armed records the image's bounds and shows its dim
 * bitmap. A move outside those bounds cancels the press and restores the normal bitmap. An up
 * event on a press that was not cancelled loads that image's chapter from save data and shows
 * dialog 110002. A down event when the state is not 1 only re-arms and returns false, so Android
 * sends no further events for that gesture.
 */
package jp.co.renbezo.nyanlove;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class ImageTouchListener implements View.OnTouchListener {
	final ImagesIndex owner;
	float top;
	float bottom;
	float left;
	float right;
	
	ImageTouchListener(ImagesIndex activity) {
		this.owner = activity;
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		// View ids start at 1, so id 1 selects image index 0.
		owner.selectedIndex = v.getId() - 1;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (owner.startState != 1) {
				owner.startState = 1;
				return ret;
			} else {
				top = owner.characterImages[owner.selectedIndex].getTop();
				bottom = owner.characterImages[owner.selectedIndex].getBottom();
				left = owner.characterImages[owner.selectedIndex].getLeft();
				right = owner.characterImages[owner.selectedIndex].getRight();
				owner.characterImages[owner.selectedIndex].setImageBitmap(owner.characterBitmapsDim[owner.selectedIndex]);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (owner.startState == 2) {
				owner.startState = 1;
				return ret;
			} else {
				owner.startState = 3;
				// The buffer is zero-filled apart from the chapter number written into its first
				// two bytes.
				byte[] bytes = new byte[893];
				// The chapter number is the image position followed by 01. For example,
				// selectedIndex 2 gives "301", and the value is stored as a little-endian short.
				int chapNum = Integer.parseInt(String.format("%d01", owner.selectedIndex + 1));
				
				ByteBuffer buffer = ByteBuffer.wrap(bytes);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				buffer.putShort((short)chapNum);
				// If readSaveData fails, the method returns false with no dialog, and startState
				// stays 3.
				if (AdvRun.readSaveData(bytes)) {
                    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(owner.getApplicationContext());
                    // These defaults apply only when NewGameNameConfirmDialog has not stored names
                    // under these keys.
                    AdvRun.playerFamilyName = sp.getString("fname", "志乃多");
                    AdvRun.playerGivenName = sp.getString("cname", "ほのか");
                    owner.removeDialog(110002);
                    owner.showDialog(110002);
				} else {
					return ret;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float x = event.getX();
		    float y = event.getY();
		    // Any point outside the rectangle recorded on the down event cancels the press.
		    if (x > right || x < left || y > bottom || y < top) {
		        owner.startState = 2;
		        owner.characterImages[owner.selectedIndex].setImageBitmap(owner.characterBitmaps[owner.selectedIndex]);
		    }
		    break;
		}
		return true;
	}
}
