package jp.co.renbezo.nyanlove;

import android.content.SharedPreferences;
import jp.co.alnovio.common.GameDataManager;
import jp.co.alnovio.common.OHDialog;

final class SaveSlotTask extends OHDialog {
	final AdvRun run;

	SaveSlotTask(AdvRun run, String title, String message, String positive) {
		super(title, message, positive);
		this.run = run;
	}

	@Override
	public final void onConfirm() {
		// The counter moves forward before saving, so 99 is followed by 1 and the oldest slot is
		// overwritten.
		run.saveSlot = 1 + run.prefs.getInt("savenum", 0);
		// Save numbers wrap around after 99
		if(run.saveSlot >= 100) {
			run.saveSlot = 1;
		}
		SharedPreferences.Editor ed = run.prefs.edit();
		ed.putInt("savenum", run.saveSlot);
		// SD card or phone mem
		ed.putBoolean("sdcard", run.useSdCard);
		// The slot number is stored before the save is tried, so a failed save still uses up a
		// number.
		ed.commit();
		try {
			int slotnum = Integer.parseInt(String.valueOf(run.saveSlot));
			byte[] datac = AdvRun.currentSaveBytes();
			boolean succ = GameDataManager.saveSlot(run.useSdCard,
					slotnum, datac);
			if(succ == false) {
				// A false result shows a dialog; exceptions show nothing.
				run.showDialog(104008);
			}
		} catch(Exception e) {
			// Any error while saving is ignored.
		}
	}
}
