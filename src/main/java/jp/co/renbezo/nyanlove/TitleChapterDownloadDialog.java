/*
 * On confirm, leaves the title screen for the init activity with the update extra set; cancel
 * keeps the base OHDialog behavior.
 */
package jp.co.renbezo.nyanlove;

import android.content.Intent;
import android.view.WindowManager;

import jp.co.alnovio.common.OHDialog;
import jp.co.alnovio.common.init;

final class TitleChapterDownloadDialog extends OHDialog {
    final TitleActivity owner;

    TitleChapterDownloadDialog(TitleActivity activity, String message, String positiveText, String negativeText) {
        super(message, positiveText, negativeText);
        owner = activity;
    }

    @Override
    public final void onConfirm() {
        // The intent uses FLAG_ACTIVITY_CLEAR_TOP to return to an existing init activity with the
        // update extra set.
        owner.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The keep-screen-on flag was cleared just before this, so the title window no longer
        // holds the screen awake once init is started.
        Intent intent = new Intent(owner.getApplicationContext(), init.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("update", true);
        owner.startActivity(intent);
    }
}
