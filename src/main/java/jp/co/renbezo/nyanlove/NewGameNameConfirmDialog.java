/*
 * On confirm, saves the player names held in AdvRun to the default shared preferences under fname
 * and cname, then opens the main screen.
 */
package jp.co.renbezo.nyanlove;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.co.alnovio.common.OHDialog;

final class NewGameNameConfirmDialog extends OHDialog {
	final NewGameActivity owner;
	
	NewGameNameConfirmDialog(NewGameActivity activity, String message, String positiveText, String negativeText) {
		super(message, positiveText, negativeText);
		this.owner = activity;
	}

	@Override
	public final void onConfirm() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(NewGameActivity.appContext).edit();
		editor.putString("fname", AdvRun.playerFamilyName);
		editor.putString("cname", AdvRun.playerGivenName);
		// commit writes synchronously, so the names are stored before openMainScreen runs.
		// ImageTouchListener later reads them back with the same keys.
		editor.commit();
        owner.openMainScreen();
	}
}
