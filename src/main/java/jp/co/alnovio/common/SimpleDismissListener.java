/*
 * Dismiss handler used when show is called without finishOnDismiss; it only runs the dialog's
 * onDismissed hook.
 */
package jp.co.alnovio.common;

import android.content.DialogInterface;

final class SimpleDismissListener
  implements DialogInterface.OnDismissListener
{
  final OHDialog dialog;

  public final void onDismiss(DialogInterface dialogInterface)
  {
    dialog.onDismissed();
  }

  SimpleDismissListener(OHDialog dialog) {
    this.dialog = dialog; }
}
