/*
 * Forwards a dialog's negative button click to OHDialog.onCancel2, which does nothing unless a
 * subclass overrides it.
 */
package jp.co.alnovio.common;

import android.content.DialogInterface;

final class NegativeClickListener
  implements DialogInterface.OnClickListener
{
  final OHDialog dialog;

  public final void onClick(DialogInterface dialogInterface, int which)
  {
    dialog.onCancel2();
  }

  NegativeClickListener(OHDialog dialog) {
    this.dialog = dialog; }
}
