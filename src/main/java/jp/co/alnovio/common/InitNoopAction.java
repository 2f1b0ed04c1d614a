package jp.co.alnovio.common;

/**
 * Low memory notice of init; as a counted dialog its dismissal ends init.
 */
final class InitNoopAction extends OHDialog
{
  final init activity;

  InitNoopAction(init paraminit)
  {
    this.activity = paraminit;
  }
}
