package jp.co.alnovio.common;

import android.content.SharedPreferences;

import it.dorlatro.sdk.startup.ApiHelper;
import it.dorlatro.sdk.startup.InitTask;

/**
 * Policy text with agree / disagree. Agreeing stores the policy date, starts the DorlaTro
 * tracking SDK and goes on to init; disagreeing or back closes the app.
 */
final class PrivacyPolicyDialog extends OHDialog
{
  final privacy activity;

  PrivacyPolicyDialog(privacy activity, String message, String positiveText, String negativeText)
  {
    super(message, positiveText, negativeText);
    this.activity = activity;
  }

  public final void onConfirm()
  {
    SharedPreferences.Editor editor = privacy.prefs.edit();
    // The date is saved only here, when the user agrees.
    editor.putLong("ppdate", privacy.policyDate);
    editor.commit();
    // The SDK gets the application context before InitTask starts.
    ApiHelper.setContext(this.activity.getApplicationContext());
    new InitTask().start();
    // Marked before init starts, so that the following dismissal does not close the app.
    privacy.markExitPending(this.activity);
    privacy.startInit(this.activity);
  }

  public final void onDismissed()
  {
    // Disagreeing or back reaches this without the mark, so the app closes.
    privacy.exitUnlessPending(this.activity);
  }
}
