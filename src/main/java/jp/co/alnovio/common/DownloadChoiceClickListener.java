/*
 * Click handler for a download choice view. While the weakly held activity still exists, it
 * records the choice and removes dialog 200.
 */
package jp.co.alnovio.common;

import android.view.View;

import java.lang.ref.WeakReference;

public final class DownloadChoiceClickListener
  implements View.OnClickListener
{
  final OHActivity owner;
  WeakReference activityRef = null;

  public final void onClick(View view)
  {
    if ((activityRef != null) && ((OHActivity)activityRef.get() != null))
    {
      // The selection is the view id minus one, so a view with id 1 gives selection 0.
      OHActivity.downloadSelection = view.getId() - 1;
      this.owner.removeDialog(200);
    }
  }

  DownloadChoiceClickListener(OHActivity owner, OHActivity activity) {
    this.owner = owner;
    this.activityRef = new WeakReference(activity);
  }
}
