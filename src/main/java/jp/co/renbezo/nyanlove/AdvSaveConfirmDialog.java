package jp.co.renbezo.nyanlove;

import android.content.SharedPreferences;
import jp.co.alnovio.common.GameDataManager;
import jp.co.alnovio.common.OHDialog;

/**
 * Confirm dialog that saves the running game to the next numbered slot, on the storage chosen in
 * run.saveToSdcard.
 */
final class AdvSaveConfirmDialog extends OHDialog {
	final AdvRun run;

	AdvSaveConfirmDialog(AdvRun run, String message, String positiveText, String negativeText) {
		super(message, positiveText, negativeText);
		this.run = run;
	}

	@Override
	public final void onConfirm() {
		// The counter moves forward before saving, so 99 is followed by 1 and the oldest slot is
		// overwritten.
		run.saveNumber = 1 + run.prefs.getInt("savenum", 0);
		// Save numbers wrap around after 99
		if(run.saveNumber >= 100) {
			run.saveNumber = 1;
		}
		SharedPreferences.Editor editor = run.prefs.edit();
		editor.putInt("savenum", run.saveNumber);
		// SD card or phone mem
		editor.putBoolean("sdcard", run.saveToSdcard);
		// The slot number is stored before the save is tried, so a failed save still uses up a
		// number.
		editor.commit();
		try {
			int slot = run.saveNumber;
			// makeSaveData runs inside the try, so an error while building the data also shows
			// dialog 104008.
			byte[] data = AdvRun.makeSaveData();
			boolean saved = GameDataManager.saveData(run.saveToSdcard,
					slot, data);
			if(saved == false) {
				run.showDialog(104008);
			}
		} catch(Exception e) {
			// An error while saving shows the same dialog as a false result.
			run.showDialog(104008);
		}
	}
}
