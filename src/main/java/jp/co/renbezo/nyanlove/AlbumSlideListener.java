package jp.co.renbezo.nyanlove;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.alnovio.common.GameDataManager;

/**
 * An OnTouchListener for the image album's photos.
 * 
 * 
 */
final class AlbumSlideListener implements View.OnTouchListener {
	final AlbumIndex albumIndex;
	
	AlbumSlideListener(AlbumIndex idx) {
		albumIndex = idx;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent e) {
		boolean handled = false;
		// State 1 means the album is idle and ready for the next photo.
		if (albumIndex.state == 1){
			if ( (albumIndex.albumNames != null) && (albumIndex.albumNames.length > albumIndex.pendingIndex) ){
				while ((albumIndex.albumNames.length > albumIndex.pendingIndex) && (albumIndex.albumNames[albumIndex.pendingIndex] == null)) albumIndex.pendingIndex++;
			}
			else{
				albumIndex.indexLayout.setVisibility(View.INVISIBLE);
				albumIndex.state = 3;
				// With no names or none left, hide the index and let AlbumIndex handle state 3.
				albumIndex.handler.postDelayed(albumIndex, 25);
				return true;
			}
			
			if (albumIndex.albumNames.length > albumIndex.pendingIndex) {
				// Load the next image
				byte[] nextBytes = GameDataManager.readFile(albumIndex.albumNames[albumIndex.pendingIndex]);
				AlbumIndex.loadImageBytes(albumIndex.nextImage, nextBytes);
				albumIndex.nextImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				albumIndex.overlayImage.setAlpha(albumIndex.alpha);
				
				albumIndex.nextImage.setVisibility(View.VISIBLE);
				albumIndex.state = 4;
				albumIndex.pendingIndex++;
				
				// change color for hilite index
				for (int i=0; i< albumIndex.indexLayout.getChildCount(); i++){
					((TextView)(albumIndex.indexLayout.getChildAt(i))).setTextColor( (i==albumIndex.pendingIndex)? 0x80FFFFFF:0x80808080);
				}
				
				albumIndex.handler.postDelayed(albumIndex, 25);
			}
			else{
				albumIndex.indexLayout.setVisibility(View.INVISIBLE);
				albumIndex.state = 3;
				albumIndex.handler.postDelayed(albumIndex, 25);
				handled = true;
			}
		}
		return handled;
	}
}
