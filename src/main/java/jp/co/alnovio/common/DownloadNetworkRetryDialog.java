package jp.co.alnovio.common;

/**
 * Network retry notice of the download screen: "中断" stops the retries and shows 101011.
 */
final class DownloadNetworkRetryDialog extends OHDialog
{
  final download activity;

  DownloadNetworkRetryDialog(download paramdownload, String paramString1, String paramString2)
  {
    super(paramString1, paramString2, null);
    this.activity = paramdownload;
  }

  public final void onConfirm()
  {
    DownloadService.netState = 2;
    this.activity.showDialog(101011);
  }
}
