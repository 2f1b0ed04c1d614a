package jp.co.alnovio.common;

import android.content.Intent;

/**
 * "Discard the downloaded list" dialog of the download screen: "ダウンロードする" starts the
 * download again with a new list; "破棄せずアプリを終了" closes the screen.
 */
final class DownloadDiscardListDialog extends OHDialog
{
  final download activity;

  DownloadDiscardListDialog(download activity, String message, String positiveText, String negativeText)
  {
    super(message, positiveText, negativeText);
    this.activity = activity;
  }

  public final void onConfirm()
  {
    // The flag has to be set before the service starts so that it drops the stored list and
    // fetches a new one.
    DownloadService.reloadList = true;
    this.activity.startService(new Intent(this.activity, DownloadService.class));
  }

  public final void onCancel2()
  {
    this.activity.finish();
  }
}
