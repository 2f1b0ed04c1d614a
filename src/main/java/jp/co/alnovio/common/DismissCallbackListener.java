/*
 * Dismiss handler that OHDialog.show installs when finishOnDismiss is set. It runs the dialog's
 * onDismissed hook, then undoes that show's count increase, and it finishes the activity at zero
 * if the dialog was last shown on it.
 */
package jp.co.alnovio.common;

import android.content.DialogInterface;

final class DismissCallbackListener
  implements DialogInterface.OnDismissListener
{
  private final OHActivity activity;
  final OHDialog dialog;

  public final void onDismiss(DialogInterface dialogInterface)
  {
    this.dialog.onDismissed();
    this.activity.openDialogCount -= 1;
    if ((this.activity.openDialogCount <= 0) && (this.dialog.getActivity() == this.activity))
      this.activity.finish();
  }

  DismissCallbackListener(OHDialog dialog, OHActivity activity) {
    this.dialog = dialog;
    this.activity = activity;
  }
}
