/*
 * Click listener that closes the images screen by finishing the ImagesIndex activity that owns it.
 */
package jp.co.renbezo.nyanlove;

import android.view.View;

final class ImagesCloseListener implements View.OnClickListener {
	final ImagesIndex owner;
	
	ImagesCloseListener(ImagesIndex activity) {
		this.owner = activity;
	}
	
	@Override
	public final void onClick(View v) {
		owner.finish();
	}
}
