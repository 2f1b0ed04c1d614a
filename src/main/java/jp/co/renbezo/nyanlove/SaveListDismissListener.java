/*
 * Finishes the activity held in SaveListAdapter.activityRef when its dialog is dismissed; the
 * reference is read at dismissal time, so whatever activity it holds then is the one finished.
 */
package jp.co.renbezo.nyanlove;

import android.app.Activity;
import android.content.DialogInterface;

final class SaveListDismissListener implements DialogInterface.OnDismissListener {
    final SaveListAdapter owner;

    SaveListDismissListener(SaveListAdapter adapter) {
        super();
        owner = adapter;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Throws if the reference was cleared.
        Activity activity = (Activity) SaveListAdapter.activityRef.get();
        activity.finish();
    }
}
