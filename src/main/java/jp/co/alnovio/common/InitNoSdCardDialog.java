package jp.co.alnovio.common;

/**
 * "No SD card" dialog of init: the positive button chooses the storage path again; "終了" ends
 * init through the counted dismissal.
 */
final class InitNoSdCardDialog extends OHDialog
{
  final init activity;

  InitNoSdCardDialog(init paraminit, String paramString1, String paramString2, String paramString3)
  {
    super(paramString1, paramString2, paramString3);
    this.activity = paraminit;
  }

  public final void onConfirm()
  {
    this.activity.chooseSdPath();
  }
}
