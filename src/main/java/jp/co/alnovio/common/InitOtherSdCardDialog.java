package jp.co.alnovio.common;

/**
 * "Not the SD card of the download" dialog of init: "再ダウンロード" makes a new disk id on this
 * card, "ＳＤの選択" chooses the path again, and back (no button) ends the game.
 */
final class InitOtherSdCardDialog extends OHDialog
{
  final init activity;
  /**
   * Tells a button press from back, which reaches only onDismissed.
   */
  private boolean answered = false;

  InitOtherSdCardDialog(init activity, String message, String positiveText, String negativeText)
  {
    super(message, positiveText, negativeText);
    this.activity = activity;
  }

  public final void onConfirm()
  {
    this.answered = true;
    try
    {
      // The marker is set before the new disk id is made.
      init.setUpdateMarker(true);
      this.activity.createDiskId();
    }
    catch (Exception e)
    {
      GameDataManager.logException(e);
      // A failure making the disk id ends init.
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
    // Back, with no button pressed, ends the game.
    if (!this.answered)
      this.activity.finish();
  }
}
