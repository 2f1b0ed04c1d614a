package jp.co.alnovio.common;

/**
 * "Cannot connect, finish the download later" dialog of the download screen: closing it starts
 * the game with the data it has.
 */
final class DownloadFailedDialog extends OHDialog
{
  final download activity;

  DownloadFailedDialog(download activity, String message, String positiveText)
  {
    super(message, positiveText, null);
    this.activity = activity;
  }

  public final void onDismissed()
  {
    // Reporting completion makes the screen go on as if the download had finished.
    this.activity.onProgressChanged(DownloadService.DL_PROG_COMPLETE);
  }
}
