package jp.co.alnovio.common;

/**
 * Low memory notice of init; as a counted dialog its dismissal ends init.
 */
final class InitLowMemoryDialog extends OHDialog
{
  final init activity;

  InitLowMemoryDialog(init activity)
  {
    // No behaviour of its own; the counted dismissal alone ends init.
    this.activity = activity;
  }
}
