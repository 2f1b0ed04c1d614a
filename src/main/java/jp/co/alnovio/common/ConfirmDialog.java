package jp.co.alnovio.common;

/**
 * Dialog bound to an activity with no behaviour of its own.
 */
final class ConfirmDialog extends OHDialog
{
  final OHActivity activity;

  ConfirmDialog(OHActivity activity)
  {
    this.activity = activity;
  }
}
