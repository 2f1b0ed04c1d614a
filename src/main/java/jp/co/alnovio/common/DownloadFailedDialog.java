package jp.co.alnovio.common;

/**
 * "Cannot connect, finish the download later" dialog of the download screen: closing it starts
 * the game with the data it has.
 */
final class DownloadFailedDialog extends OHDialog
{
  final download activity;

  DownloadFailedDialog(download paramdownload, String paramString1, String paramString2)
  {
    super(paramString1, paramString2, null);
    this.activity = paramdownload;
  }

  public final void onDismissed()
  {
    this.activity.onProgressChanged(10002);
  }
}
