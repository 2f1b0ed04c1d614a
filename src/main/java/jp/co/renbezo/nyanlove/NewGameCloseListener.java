/*
 * Click listener that closes the new game screen by finishing its NewGameActivity.
 */
package jp.co.renbezo.nyanlove;

import android.view.View;

final class NewGameCloseListener implements View.OnClickListener {
	final NewGameActivity owner;
	
	NewGameCloseListener(NewGameActivity activity) {
		this.owner = activity;
	}
	
	@Override
	public final void onClick(View v) {
		owner.finish();
	}
}
