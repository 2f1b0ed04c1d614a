package jp.co.alnovio.common;

/**
 * Network retry notice of the download screen: "中断" stops the retries and shows 101011.
 */
final class DownloadNetworkRetryDialog extends OHDialog
{
  final download activity;

  DownloadNetworkRetryDialog(download activity, String message, String positiveText)
  {
    super(message, positiveText, null);
    this.activity = activity;
  }

  public final void onConfirm()
  {
    // Setting netState to 2 is what stops the retries.
    DownloadService.netState = 2;
    this.activity.showDialog(101011);
  }
}
