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

  InitDeleteOldDataDialog(init paraminit, String paramString1, String paramString2, String paramString3)
  {
    super(paramString1, paramString2, paramString3);
    this.activity = paraminit;
  }

  public final void onConfirm()
  {
    boolean bool = init.deleteRecursive(new File(GameDataManager.dataDir + "data/"));
    this.activity.deleteFile("file.lst");
    SharedPreferences.Editor localEditor = PreferenceManager.getDefaultSharedPreferences(OHActivity.appContext).edit();
    localEditor.remove("sdid");
    localEditor.remove("dlcomp");
    localEditor.commit();
    GameDataManager.appDir = null;
    GameDataManager.stFileList = null;
    GameDataManager.lastCheck = 0L;
    OHActivity.downloadComplete = 0;
    if (!bool)
      this.activity.showDialog(101002);
  }
}
