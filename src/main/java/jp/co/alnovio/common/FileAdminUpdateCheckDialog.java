package jp.co.alnovio.common;

import android.content.Intent;

import jp.co.renbezo.nyanlove.AdvRun;
import jp.co.renbezo.nyanlove.main;

/**
 * Confirm dialog 101008 for the game data update check: confirming starts main in mode 1 and
 * closes FileAdmin.
 */
final class FileAdminUpdateCheckDialog extends OHDialog {
    final FileAdmin activity;

    FileAdminUpdateCheckDialog(FileAdmin admin, String message, String positiveText, String negativeText) {
        super(message, positiveText, negativeText);
        activity = admin;
    }

    @Override
    public final void onConfirm() {
        // Scene mode is reset before main starts.
        AdvRun.mode = 0;
        Intent intent = new Intent(activity.getApplicationContext(), main.class);
        // Mode 1 is the extra main receives for this update check.
        intent.putExtra("mode", 1);
        activity.startActivity(intent);
        // FileAdmin finishes after starting main, so back does not return to it.
        activity.finish();
    }
}
