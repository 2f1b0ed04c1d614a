package jp.co.alnovio.common;

/**
 * Message-only dialog of the download screen ("stopping the retries").
 */
final class PlainAction extends OHDialog
{
  final download activity;

  PlainAction(download paramdownload, String paramString)
  {
    super(paramString, null, null);
    this.activity = paramdownload;
  }
}
