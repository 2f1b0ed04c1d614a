package jp.co.alnovio.common;

/**
 * "Not the SD card of the download" dialog of init: "再ダウンロード" makes a new disk id on this
 * card, "ＳＤの選択" chooses the path again, and back (no button) ends the game.
 */
final class InitOtherSdCardDialog extends OHDialog
{
  final init activity;
  private boolean answered = false;

  InitOtherSdCardDialog(init paraminit, String paramString1, String paramString2, String paramString3)
  {
    super(paramString1, paramString2, paramString3);
    this.activity = paraminit;
  }

  public final void onConfirm()
  {
    this.answered = true;
    try
    {
      init.setUpdateMarker(true);
      this.activity.createDiskId();
    }
    catch (Exception localException)
    {
      GameDataManager.logException(localException);
      this.activity.finish();
    }
  }

  public final void onCancel2()
  {
    this.answered = true;
    this.activity.chooseSdPath();
  }

  public final void onDismissed()
  {
    if (!this.answered)
      this.activity.finish();
  }
}
