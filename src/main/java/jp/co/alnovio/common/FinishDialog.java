/*
 * One-button OHDialog whose confirm finishes the activity it was last shown on, if that activity
 * still exists.
 */
package jp.co.alnovio.common;

final class FinishDialog extends OHDialog
{
  final OHActivity activity;

  FinishDialog(OHActivity activity, String message, String positiveText)
  {
    super(message, positiveText, null);
    this.activity = activity;
  }

  public final void onConfirm() {
    OHActivity shownActivity = getActivity();
    if (shownActivity != null)
      shownActivity.finish();
  }
}
