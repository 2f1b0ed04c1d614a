package jp.co.alnovio.common;

/**
 * Dialog bound to an activity with no behaviour of its own.
 */
final class ActivityDialog extends OHDialog
{
  final OHActivity activity;

  ActivityDialog(OHActivity activity)
  {
    this.activity = activity;
  }
}
