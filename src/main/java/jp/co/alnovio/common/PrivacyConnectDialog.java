package jp.co.alnovio.common;

/**
 * "Connect to the internet" notice: OK downloads the policy; back closes the app.
 */
final class PrivacyConnectDialog extends OHDialog
{
  final privacy activity;

  PrivacyConnectDialog(privacy activity, String title, String message, String positiveText)
  {
    // The title overload: app name as title, the notice as message and one OK button.
    super(title, message, positiveText, (byte)0);
    this.activity = activity;
  }

  public final void onConfirm()
  {
    // Marked before the download starts, so that closing this dialog does not close the app.
    privacy.markExitPending(this.activity);
    privacy.downloadPolicy(this.activity);
  }

  public final void onDismissed()
  {
    // Back, with OK not pressed, closes the app.
    privacy.exitUnlessPending(this.activity);
  }
}
