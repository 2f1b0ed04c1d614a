/*
 * On click, lets the manager prepare to close and then finishes its activity, in that order.
 */
package jp.co.renbezo.nyanlove;

import android.view.View;

final class SaveFinishClickListener implements View.OnClickListener {
        final SaveDataManager manager;
        SaveFinishClickListener(SaveDataManager manager) { this.manager = manager; }
        @Override
        public final void onClick(View v) {
                // Called before finish, so the preparation runs while the activity is still
                // active.
                manager.prepareFinish();
                manager.finish();
        }
}
