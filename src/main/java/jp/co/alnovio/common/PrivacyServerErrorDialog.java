package jp.co.alnovio.common;

/**
 * Error notice of the policy screen; closing it closes the app.
 */
final class PrivacyServerErrorDialog extends OHDialog
{
  final privacy activity;

  PrivacyServerErrorDialog(privacy activity)
  {
    this.activity = activity;
  }

  public final void onDismissed()
  {
    // Every way of closing goes through the same exit check as the other policy dialogs.
    privacy.exitUnlessPending(this.activity);
  }
}
