/*
 * Builds and shows an AlertDialog for an OHActivity and routes its button and dismiss events back
 * to overridable hooks. Every show overload funnels into the six-argument form. That form wires
 * the buttons to onConfirm and onCancel2 and dismissal to onDismissed. With finishOnDismiss the
 * dialog also counts toward the activity's openDialogCount, and the activity finishes when the
 * last counted dialog closes.
 */
package jp.co.alnovio.common;

import android.app.AlertDialog;
import android.app.Dialog;

import java.lang.ref.WeakReference;

public class OHDialog
{
  private String defaultTitle = null;
  private String message = null;
  private String positiveText = null;
  private String negativeText = null;
  /**
   * Set only by a successful show, so getActivity needs show to have run first; being weak, it
   * does not keep the activity alive.
   */
  private WeakReference activityRef;

  protected final OHActivity getActivity()
  {
    return (OHActivity)this.activityRef.get();
  }

  public void onConfirm()
  {
  }

  public void onCancel2()
  {
  }

  public void onDismissed()
  {
  }

  public final Dialog show(OHActivity activity)
  {
    return show(activity, this.message, this.positiveText, this.negativeText, false);
  }

  public final Dialog show(OHActivity activity, String message, String positiveText, String negativeText, boolean finishOnDismiss)
  {
    return show(activity, null, message, positiveText, negativeText, finishOnDismiss);
  }

  public final Dialog show(OHActivity activity, boolean finishOnDismiss)
  {
    return show(activity, this.message, this.positiveText, this.negativeText, finishOnDismiss);
  }

  public final Dialog show(OHActivity activity, String title, String message, String positiveText, String negativeText, boolean finishOnDismiss)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    // An explicit title takes precedence; otherwise the title from the four-argument constructor
    // is used, if there is one.
    if (title != null)
      builder.setTitle(title);
    else if (this.defaultTitle != null)
      builder.setTitle(this.defaultTitle);
    builder.setMessage(message);
    // A null text leaves that button out, so FinishDialog shows only a positive button.
    if (positiveText != null)
      builder.setPositiveButton(positiveText, new PositiveClickListener(this));
    if (negativeText != null)
      builder.setNegativeButton(negativeText, new NegativeClickListener(this));
    AlertDialog dialog = builder.create();
    if (dialog == null)
    {
      // If no dialog could be built, a finishOnDismiss caller's activity is finished at once and
      // null is returned.
      if (finishOnDismiss)
        activity.finish();
      dialog = null;
    }
    else
    {
      if (finishOnDismiss)
      {
        // This increase is matched by the decrease in DismissCallbackListener.
        activity.openDialogCount += 1;
        dialog.setOnDismissListener(new DismissCallbackListener(this, activity));
      }
      else
      {
        dialog.setOnDismissListener(new SimpleDismissListener(this));
      }
      this.activityRef = new WeakReference(activity);
    }
    return dialog;
  }

  protected OHDialog()
  {
  }

  public OHDialog(String message, String positiveText, String negativeText) {
    this.message = message;
    this.positiveText = positiveText;
    this.negativeText = negativeText;
  }

  protected OHDialog(String title, String message, String positiveText, byte overloadMarker)
  {
    this.defaultTitle = title;
    this.message = message;
    this.positiveText = positiveText;
    this.negativeText = null;
  }
}
