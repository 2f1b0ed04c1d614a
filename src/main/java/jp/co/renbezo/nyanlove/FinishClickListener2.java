package jp.co.renbezo.nyanlove;

import android.view.View;

/**
 * Closes the images screen on click.
 */
final class FinishClickListener2 implements View.OnClickListener {
	final ImagesIndex owner;
	
	FinishClickListener2(ImagesIndex activity) {
		this.owner = activity;
	}
	
	@Override
	public final void onClick(View v) {
		owner.finish();
	}
}
