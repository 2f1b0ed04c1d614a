package jp.co.alnovio.common;

/**
 * Message-only dialog of the download screen ("stopping the retries").
 */
final class DownloadRetryStoppingDialog extends OHDialog
{
  final download activity;

  DownloadRetryStoppingDialog(download activity, String message)
  {
    // Both button texts are null, so the dialog only shows the message.
    super(message, null, null);
    this.activity = activity;
  }
}
