/*
 * Click listener that finishes the CodeInput screen it was given.
 */
package jp.co.renbezo.nyanlove;

import android.view.View;

final class CodeInputCloseListener implements View.OnClickListener {

	final CodeInput input;

	CodeInputCloseListener(final CodeInput owner) {
		input = owner;
	}

	@Override
	public final void onClick(final View v) {
		input.finish();
	}

}
