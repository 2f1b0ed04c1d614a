package jp.co.renbezo.nyanlove;

import android.view.View;

/**
 * Click listener that leaves a list screen through OHListActivity.returnToMain rather than
 * finishing it directly.
 */
final class OHListCloseListener implements View.OnClickListener {
	final OHListActivity owner;
	
	OHListCloseListener(OHListActivity activity) {
		this.owner = activity;
	}
	
	@Override
	public final void onClick(View v) {
		owner.returnToMain();
	}
}
