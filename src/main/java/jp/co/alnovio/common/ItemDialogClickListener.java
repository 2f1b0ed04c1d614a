package jp.co.alnovio.common;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

/**
 * List positions map to dialog codes from 200000 upward, so item 3 opens dialog 200003.
 */
final class ItemDialogClickListener implements AdapterView.OnItemClickListener {

    ItemDialogClickListener(Activity activity) {
        this.activity = activity;
    }

    private final Activity activity;

    @Override
    public final void onItemClick(AdapterView parent, View view, int pos, long id) {
        // rebuilt each time so the chosen row sets the destination again
        this.activity.removeDialog(pos + 200000);
        this.activity.showDialog(pos + 200000);
    }
}
