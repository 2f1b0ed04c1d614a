package jp.co.alnovio.common;

/**
 * Server error notice of init; as a counted dialog its dismissal ends init.
 */
final class InitServerErrorDialog extends OHDialog
{
  final init activity;

  InitServerErrorDialog(init activity)
  {
    // No behaviour of its own; the counted dismissal alone ends init.
    this.activity = activity;
  }
}
