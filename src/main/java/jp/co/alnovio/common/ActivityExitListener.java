/*
 * Dismiss callback that lowers the activity's open dialog count and finishes the activity once
 * none remain and it is still the current one.
 */
package jp.co.alnovio.common;

import android.content.DialogInterface;

final class ActivityExitListener
  implements DialogInterface.OnDismissListener
{
  final OHActivity activity;

  public final void onDismiss(DialogInterface dialogInterface)
  {
    activity.openDialogCount -= 1;
    if ((activity.openDialogCount <= 0) && (OHActivity.getCurrentActivity() == activity))
      activity.finish();
  }

  ActivityExitListener(OHActivity activity) {
    this.activity = activity;
  }
}
