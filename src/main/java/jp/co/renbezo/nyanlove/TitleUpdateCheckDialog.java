/*
 * Confirm starts the init activity with the update extra set; unlike TitleChapterDownloadDialog,
 * it adds no intent flags and leaves the window's keep-screen-on flag as it is.
 */
package jp.co.renbezo.nyanlove;

import android.content.Intent;

import jp.co.alnovio.common.OHDialog;
import jp.co.alnovio.common.init;

final class TitleUpdateCheckDialog extends OHDialog {
    final TitleActivity owner;

    TitleUpdateCheckDialog(TitleActivity activity, String message, String positiveText, String negativeText) {
        super(message, positiveText, negativeText);
        owner = activity;
    }

    @Override
    public final void onConfirm() {
        Intent intent = new Intent(owner.getApplicationContext(), init.class);
        intent.putExtra("update", true);
        owner.startActivity(intent);
    }
}
