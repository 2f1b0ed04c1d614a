package jp.co.alnovio.common;

/**
 * "Delete failed" notice of init; as a counted dialog its dismissal ends init.
 */
final class InitPlaceholderAction extends OHDialog
{
  final init activity;

  InitPlaceholderAction(init paraminit)
  {
    this.activity = paraminit;
  }
}
