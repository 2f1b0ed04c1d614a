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

  PrivacyPolicyDialog(privacy paramprivacy, String paramString1, String paramString2, String paramString3)
  {
    super(paramString1, paramString2, paramString3);
    this.activity = paramprivacy;
  }

  public final void onConfirm()
  {
    SharedPreferences.Editor localEditor = privacy.prefs.edit();
    localEditor.putLong("ppdate", privacy.policyDate);
    localEditor.commit();
    ApiHelper.setContext(this.activity.getApplicationContext());
    new InitTask().start();
    privacy.markExitPending(this.activity);
    privacy.startInit(this.activity);
  }

  public final void onDismissed()
  {
    privacy.exitUnlessPending(this.activity);
  }
}
