/*
 * Input filter that keeps an edit only when every inserted character is an ASCII letter or digit,
 * and otherwise replaces the insertion with an empty string.
 */
package jp.co.renbezo.nyanlove;

import android.text.InputFilter;
import android.text.Spanned;

final class CodeInputAlphanumericFilter implements InputFilter {
	final CodeInput input;
	
	private CodeInputAlphanumericFilter(CodeInput input) {
		this.input = input;
	}
	
	CodeInputAlphanumericFilter(CodeInput input, byte ignored) {
		this(input);
    }

	@Override
	public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    	// An empty source, as on deletion, fails the + match and returns "", which still leaves
    	// the deletion in place.
    	return !source.toString().matches("^[a-zA-Z0-9]+$") ? "" : source;
	}
}
