package jp.co.alnovio.common;

/**
 * New game data dialog of init: "ダウンロード開始" opens the download screen; "ダウンロードせずに
 * アプリを起動" goes on to the game.
 */
final class InitDataUpdateDialog extends OHDialog
{
  final init activity;

  InitDataUpdateDialog(init activity, String message, String positiveText, String negativeText)
  {
    super(message, positiveText, negativeText);
    this.activity = activity;
  }

  public final void onConfirm()
  {
    // The count is not raised here, so init ends when the dialog closes.
    this.activity.openMain();
  }

  public final void onCancel2()
  {
    // Keeps init alive when this counted dialog closes: the next step may need it.
    this.activity.openDialogCount += 1;
    init.clearDeferred(this.activity);
    // Goes on to the game without downloading.
    this.activity.proceedToMain();
  }
}
