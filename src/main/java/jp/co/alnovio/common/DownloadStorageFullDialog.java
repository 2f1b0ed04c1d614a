package jp.co.alnovio.common;

import android.content.Intent;

/**
 * "SD full" dialog of the download screen: "ダウンロード先を変更" opens the storage path screen;
 * "アプリを終了" closes the screen through the counted dismissal.
 */
final class DownloadStorageFullDialog extends OHDialog
{
  final download activity;

  DownloadStorageFullDialog(download paramdownload, String paramString1, String paramString2, String paramString3)
  {
    super(paramString1, paramString2, paramString3);
    this.activity = paramdownload;
  }

  public final void onConfirm()
  {
    this.activity.startActivity(new Intent(this.activity.getApplicationContext(), FaChgPath.class));
  }
}
