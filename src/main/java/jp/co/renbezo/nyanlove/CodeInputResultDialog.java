/*
 * OHDialog subclass whose only addition is a reference to its CodeInput owner.
 */
package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

final class CodeInputResultDialog extends OHDialog {

	final CodeInput codeInput;

	CodeInputResultDialog(final CodeInput owner) {
		super();
		codeInput = owner;
	}

}
