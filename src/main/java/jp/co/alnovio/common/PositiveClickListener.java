/*
 * Forwards a dialog's positive button click to OHDialog.onConfirm, which does nothing unless a
 * subclass overrides it.
 */
package jp.co.alnovio.common;

import android.content.DialogInterface;

final class PositiveClickListener
  implements DialogInterface.OnClickListener
{
  final OHDialog dialog;

  public final void onClick(DialogInterface dialogInterface, int which)
  {
    dialog.onConfirm();
  }

  PositiveClickListener(OHDialog dialog) {
    this.dialog = dialog; }
}
