package jp.co.alnovio.common;

import android.content.Intent;
import android.net.Uri;

/**
 * "Play refused the connection" dialog of the download screen: the positive button opens the
 * app's page on Google Play; "終了" closes the screen through the counted dismissal.
 */
final class DownloadAppUpdateDialog extends OHDialog
{
  final download activity;

  DownloadAppUpdateDialog(download activity, String message, String positiveText, String negativeText)
  {
    super(message, positiveText, negativeText);
    this.activity = activity;
  }

  /**
   * Only the positive button is handled; the negative one relies on the counted dismissal closing
   * the screen.
   */
  public final void onConfirm()
  {
    // The Play link is built from the package name.
    this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.activity.getPackageName())));
  }
}
