package jp.co.renbezo.nyanlove;

import android.app.Activity;
import android.content.DialogInterface;

import java.lang.ref.WeakReference;

/**
 * Closes the activity held in SaveListAdapter.activityRef when the image-load error dialog is
 * dismissed.
 */
final class SaveListDismissListener implements DialogInterface.OnDismissListener {
    final SaveListAdapter owner;

    SaveListDismissListener(SaveListAdapter adapter) {
        super();
        owner = adapter;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Throws if the reference was cleared.
        WeakReference<Activity> refActivity = (WeakReference) SaveListAdapter.activityRef;
        Activity activity = refActivity.get();
        activity.finish();
    }
}
