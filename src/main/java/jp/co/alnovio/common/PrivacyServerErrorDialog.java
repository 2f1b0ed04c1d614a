package jp.co.alnovio.common;

/**
 * Error notice of the policy screen; closing it closes the app.
 */
final class PrivacyServerErrorDialog extends OHDialog
{
  final privacy activity;

  PrivacyServerErrorDialog(privacy paramprivacy)
  {
    this.activity = paramprivacy;
  }

  public final void onDismissed()
  {
    privacy.exitUnlessPending(this.activity);
  }
}
