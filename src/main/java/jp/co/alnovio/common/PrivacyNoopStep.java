package jp.co.alnovio.common;

/**
 * Error notice of the policy screen; closing it closes the app.
 */
final class PrivacyNoopStep extends OHDialog
{
  final privacy activity;

  PrivacyNoopStep(privacy paramprivacy)
  {
    this.activity = paramprivacy;
  }

  public final void onDismissed()
  {
    privacy.exitUnlessPending(this.activity);
  }
}
