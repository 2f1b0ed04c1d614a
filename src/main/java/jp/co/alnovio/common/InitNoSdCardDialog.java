package jp.co.alnovio.common;

/**
 * "No SD card" dialog of init: the positive button chooses the storage path again; "終了" ends
 * init through the counted dismissal.
 */
final class InitNoSdCardDialog extends OHDialog
{
  final init activity;

  InitNoSdCardDialog(init activity, String message, String positiveText, String negativeText)
  {
    super(message, positiveText, negativeText);
    this.activity = activity;
  }

  public final void onConfirm()
  {
    // Only confirm is handled; "終了" needs no code because the counted dismissal ends init.
    this.activity.chooseSdPath();
  }
}
