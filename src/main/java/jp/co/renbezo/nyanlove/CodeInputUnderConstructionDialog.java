/*
 * OHDialog subclass that adds nothing but a stored reference to its CodeInput owner.
 */
package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

final class CodeInputUnderConstructionDialog extends OHDialog {

	final CodeInput codeInput;

	CodeInputUnderConstructionDialog(final CodeInput owner) {
		super();
		codeInput = owner;
	}

}
