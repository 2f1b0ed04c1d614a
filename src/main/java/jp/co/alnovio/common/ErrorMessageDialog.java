/*
 * OHDialog made through the no-argument constructor, holding its owning activity.
 */
package jp.co.alnovio.common;

final class ErrorMessageDialog extends OHDialog
{
  final OHActivity activity;

  ErrorMessageDialog(OHActivity activity)
  {
    this.activity = activity;
  }
}
