package jp.co.alnovio.common;

import android.content.Intent;
import android.net.Uri;

/**
 * App update dialog of init: the positive button opens the app's page on Google Play; "更新せずに
 * アプリを起動" goes on with the start-up.
 */
final class InitAppUpdateDialog extends OHDialog
{
  final init activity;

  InitAppUpdateDialog(init activity, String message, String positiveText, String negativeText)
  {
    super(message, positiveText, negativeText);
    this.activity = activity;
  }

  public final void onConfirm()
  {
    // The count is not raised here, so closing the dialog ends init while Play opens.
    this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.activity.getPackageName())));
  }

  public final void onCancel2()
  {
    // Keeps init alive when this counted dialog closes: the next step may need it.
    this.activity.openDialogCount += 1;
    init.clearDeferred(this.activity);
    // Start-up goes on past the app version check without updating.
    init.skipVersionCheck(this.activity);
  }
}
