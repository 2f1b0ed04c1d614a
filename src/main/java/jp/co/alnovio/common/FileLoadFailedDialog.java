/*
 * OHDialog made through the no-argument constructor, holding its owning activity.
 */
package jp.co.alnovio.common;

final class FileLoadFailedDialog extends OHDialog
{
  final OHActivity activity;

  FileLoadFailedDialog(OHActivity activity)
  {
    this.activity = activity;
  }
}
