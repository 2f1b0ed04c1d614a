package jp.co.alnovio.common;

/**
 * "Delete failed" notice of init; as a counted dialog its dismissal ends init.
 */
final class InitDeleteFailedDialog extends OHDialog
{
  final init activity;

  InitDeleteFailedDialog(init activity)
  {
    // No behaviour of its own; the counted dismissal alone ends init.
    this.activity = activity;
  }
}
