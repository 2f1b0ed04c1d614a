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
	
	AlbumSlideListener(AlbumIndex album) {
		albumIndex = album;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		boolean handled = false;
		// State 1 is AlbumIndex's stateShown: a photo is shown and a tap moves on to the next one.
		if (albumIndex.m_state == 1){
			if ( (albumIndex.m_albumNames != null) && (albumIndex.m_albumNames.length > albumIndex.m_pendingIndex) ){
				while ((albumIndex.m_albumNames.length > albumIndex.m_pendingIndex) && (albumIndex.m_albumNames[albumIndex.m_pendingIndex] == null)) albumIndex.m_pendingIndex++;
			}
			else{
				albumIndex.m_indexLayout.setVisibility(View.INVISIBLE);
				albumIndex.m_state = 3;
				// With no names or none left, hide the index and let AlbumIndex fade out (state 3).
				albumIndex.m_handler.postDelayed(albumIndex, 25);
				return true;
			}
			
			if (albumIndex.m_albumNames.length > albumIndex.m_pendingIndex) {
				// Load the next image
				byte[] nextBytes = GameDataManager.readFile(albumIndex.m_albumNames[albumIndex.m_pendingIndex]);
				AlbumIndex.setImageBytes(albumIndex.m_nextImage, nextBytes);
				albumIndex.m_nextImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				albumIndex.m_overlayImage.setAlpha(albumIndex.m_alpha);
				
				albumIndex.m_nextImage.setVisibility(View.VISIBLE);
				albumIndex.m_state = 4;
				albumIndex.m_pendingIndex++;
				
				// change color for hilite index
				for (int i=0; i< albumIndex.m_indexLayout.getChildCount(); i++){
					((TextView)(albumIndex.m_indexLayout.getChildAt(i))).setTextColor( (i==albumIndex.m_pendingIndex)? 0x80FFFFFF:0x80808080);
				}
				
				albumIndex.m_handler.postDelayed(albumIndex, 25);
			}
			else{
				albumIndex.m_indexLayout.setVisibility(View.INVISIBLE);
				albumIndex.m_state = 3;
				albumIndex.m_handler.postDelayed(albumIndex, 25);
				handled = true;
			}
		}
		return handled;
	}
}
