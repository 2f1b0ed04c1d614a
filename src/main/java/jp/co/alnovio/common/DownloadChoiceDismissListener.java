/*
 * On dismiss, passes the static OHActivity.downloadSelection, as last set by a choice click, to
 * the activity's onDownloadSelected.
 */
package jp.co.alnovio.common;

import android.content.DialogInterface;

final class DownloadChoiceDismissListener
  implements DialogInterface.OnDismissListener
{
  final OHActivity activity;

  public final void onDismiss(DialogInterface dialogInterface)
  {
    activity.onDownloadSelected(OHActivity.downloadSelection);
  }

  DownloadChoiceDismissListener(OHActivity activity) {
    this.activity = activity;
  }
}
