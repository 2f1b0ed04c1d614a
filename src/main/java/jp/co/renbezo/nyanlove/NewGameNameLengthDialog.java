/*
 * Confirming truncates both name fields to their first three characters, stores the results in
 * AdvRun and shows dialog 106006.
 */
package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

final class NewGameNameLengthDialog extends OHDialog {
	final NewGameActivity owner;
	
	NewGameNameLengthDialog(NewGameActivity activity, String message, String positiveText, String negativeText) {
		super(message, positiveText, negativeText);
		this.owner = activity;
	}

	@Override
	public final void onConfirm() {
		String surname = "";
		String givenName = "";
		// Characters are copied one at a time while i is below each field's length. For example, a
		// five-character surname keeps its first three characters, and a two-character given name
		// stays whole.
		for (int i = 0; i < 3; ++i) {
			if (owner.nameFields[0].length() > i) {
				surname = new StringBuilder(String.valueOf(surname)).append(owner.nameFields[0].getText().toString().substring(i, i + 1)).toString();
			}
			if (owner.nameFields[1].length() > i) {
				givenName = new StringBuilder(String.valueOf(givenName)).append(owner.nameFields[1].getText().toString().substring(i, i + 1)).toString();
			}
		}
		AdvRun.playerGivenName = givenName;
		AdvRun.playerFamilyName = surname;
		// The names in AdvRun must be set first, because the dialog shown next is the one whose
		// confirm saves them.
		owner.showDialog(106006);
	}
}
