package jp.co.alnovio.common;

import android.app.AlertDialog;
import android.app.Dialog;

import java.lang.ref.WeakReference;

/**
 * Wrapper building an AlertDialog whose button and dismiss events call overridable hooks.
 */
public class OHDialog
{
  private String defaultTitle = null;
  private String title = null;
  private String message = null;
  private String buttonText = null;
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

  public final Dialog show(OHActivity paramOHActivity)
  {
    return show(paramOHActivity, this.title, this.message, this.buttonText, false);
  }

  public final Dialog show(OHActivity paramOHActivity, String paramString1, String paramString2, String paramString3, boolean paramBoolean)
  {
    return show(paramOHActivity, null, paramString1, paramString2, paramString3, paramBoolean);
  }

  public final Dialog show(OHActivity paramOHActivity, boolean paramBoolean)
  {
    return show(paramOHActivity, this.title, this.message, this.buttonText, paramBoolean);
  }

  /**
   * A null title falls back to defaultTitle; a null button text leaves that button out.
   */
  public final Dialog show(OHActivity paramOHActivity, String paramString1, String paramString2, String paramString3, String paramString4, boolean paramBoolean)
  {
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(paramOHActivity);
    if (paramString1 != null)
      localBuilder.setTitle(paramString1);
    else if (this.defaultTitle != null)
      localBuilder.setTitle(this.defaultTitle);
    localBuilder.setMessage(paramString2);
    if (paramString3 != null)
      localBuilder.setPositiveButton(paramString3, new PositiveClickListener(this));
    if (paramString4 != null)
      localBuilder.setNegativeButton(paramString4, new NegativeClickListener(this));
    AlertDialog localAlertDialog = localBuilder.create();
    if (localAlertDialog == null)
    {
      // If no dialog could be created, a dialog meant to close the activity finishes it at once.
      if (paramBoolean)
        paramOHActivity.finish();
      localAlertDialog = null;
    }
    else
    {
      if (paramBoolean)
      {
        // Counted dialogs finish the activity when the last of them is dismissed.
        paramOHActivity.openDialogCount += 1;
        localAlertDialog.setOnDismissListener(new DismissCallbackListener(this, paramOHActivity));
      }
      else
      {
        localAlertDialog.setOnDismissListener(new SimpleDismissListener(this));
      }
      // Set only after a successful create, so getActivity returns null until then.
      this.activityRef = new WeakReference(paramOHActivity);
    }
    return localAlertDialog;
  }

  protected OHDialog()
  {
  }

  public OHDialog(String paramString1, String paramString2, String paramString3) {
    this.title = paramString1;
    this.message = paramString2;
    this.buttonText = paramString3;
  }

  /**
   * The byte argument only selects this overload, which also sets a fallback title.
   */
  protected OHDialog(String paramString1, String paramString2, String paramString3, byte paramByte)
  {
    this.defaultTitle = paramString1;
    this.title = paramString2;
    this.message = paramString3;
    this.buttonText = null;
  }
}
