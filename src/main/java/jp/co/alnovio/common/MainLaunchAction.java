package jp.co.alnovio.common;

import android.content.Intent;

import jp.co.renbezo.nyanlove.AdvRun;
import jp.co.renbezo.nyanlove.main;

/**
 * Confirm action that starts main in mode 1 and closes FileAdmin.
 */
final class MainLaunchAction extends OHDialog {
    final FileAdmin activity;

    MainLaunchAction(FileAdmin fileadmin, String s, String s1, String s2) {
        super(s, s1, s2);
        activity = fileadmin;
    }

    @Override
    public final void onConfirm() {
        // Scene mode is reset before main starts.
        AdvRun.mode = 0;
        Intent intent = new Intent(activity.getApplicationContext(), main.class);
        intent.putExtra("mode", 1);
        activity.startActivity(intent);
        activity.finish();
    }
}
