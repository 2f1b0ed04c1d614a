package jp.co.alnovio.common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Old-data dialog of init: "削除する" deletes the downloaded data, the file list and the disk id,
 * so the next start downloads again; a failed delete shows 101002. Dismissal ends init.
 */
final class InitDeleteOldDataDialog extends OHDialog
{
  final init activity;

  InitDeleteOldDataDialog(init activity, String message, String positiveText, String negativeText)
  {
    super(message, positiveText, negativeText);
    this.activity = activity;
  }

  public final void onConfirm()
  {
    // The result is checked only after everything else is cleared, so the state is reset even when
    // the delete fails.
    boolean deleted = init.deleteRecursive(new File(GameDataManager.dataDir + "data/"));
    this.activity.deleteFile("file.lst");
    // Removing sdid and dlcomp makes the next start treat the data as never downloaded.
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(OHActivity.appContext).edit();
    editor.remove("sdid");
    editor.remove("dlcomp");
    // commit writes at once, before the dismissal ends init.
    editor.commit();
    // The in-memory copies are cleared as well, so this run does not keep using the old list.
    GameDataManager.diskId = null;
    GameDataManager.fileEntries = null;
    GameDataManager.dataVersion = 0L;
    OHActivity.downloadComplete = 0;
    if (!deleted)
      this.activity.showDialog(101002);
  }
}
