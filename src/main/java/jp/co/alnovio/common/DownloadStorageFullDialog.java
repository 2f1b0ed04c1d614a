package jp.co.alnovio.common;

import android.content.Intent;

/**
 * "SD full" dialog of the download screen: "ダウンロード先を変更" opens the storage path screen;
 * "アプリを終了" closes the screen through the counted dismissal.
 */
final class DownloadStorageFullDialog extends OHDialog
{
  final download activity;

  DownloadStorageFullDialog(download activity, String message, String positiveText, String negativeText)
  {
    super(message, positiveText, negativeText);
    this.activity = activity;
  }

  /**
   * Only confirm is handled; "アプリを終了" relies on the counted dismissal to close the screen.
   */
  public final void onConfirm()
  {
    this.activity.startActivity(new Intent(this.activity.getApplicationContext(), FaChgPath.class));
  }
}
