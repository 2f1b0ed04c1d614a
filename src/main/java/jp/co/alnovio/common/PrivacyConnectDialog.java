package jp.co.alnovio.common;

/**
 * "Connect to the internet" notice: OK downloads the policy; back closes the app.
 */
final class PrivacyConnectDialog extends OHDialog
{
  final privacy activity;

  PrivacyConnectDialog(privacy paramprivacy, String paramString1, String paramString2, String paramString3)
  {
    // The title overload: app name as title, the notice as message and one OK button.
    super(paramString1, paramString2, paramString3, (byte)0);
    this.activity = paramprivacy;
  }

  public final void onConfirm()
  {
    privacy.markExitPending(this.activity);
    privacy.downloadPolicy(this.activity);
  }

  public final void onDismissed()
  {
    privacy.exitUnlessPending(this.activity);
  }
}
