package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Dialog that holds its CodeInput screen so its actions can reach it.
 */
final class CodeInputDialogB extends OHDialog {

	final CodeInput codeInput;

	CodeInputDialogB(final CodeInput owner) {
		super();
		codeInput = owner;
	}

}
