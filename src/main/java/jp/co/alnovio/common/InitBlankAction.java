package jp.co.alnovio.common;

/**
 * Server error notice of init; as a counted dialog its dismissal ends init.
 */
final class InitBlankAction extends OHDialog
{
  final init activity;

  InitBlankAction(init paraminit)
  {
    this.activity = paraminit;
  }
}
