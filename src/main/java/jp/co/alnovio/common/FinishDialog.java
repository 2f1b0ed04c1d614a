package jp.co.alnovio.common;

/**
 * Dialog that closes its activity when confirmed.
 */
final class FinishDialog extends OHDialog
{
  final OHActivity activity;

  FinishDialog(OHActivity paramOHActivity, String paramString1, String paramString2)
  {
    super(paramString1, paramString2, null);
    this.activity = paramOHActivity;
  }

  /**
   * Uses the activity given to show, which can be gone by now.
   */
  public final void onConfirm() {
    OHActivity localOHActivity = getActivity();
    if (localOHActivity != null)
      localOHActivity.finish();
  }
}
