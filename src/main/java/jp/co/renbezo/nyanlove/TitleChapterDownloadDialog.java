package jp.co.renbezo.nyanlove;

import android.content.Intent;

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
        // Clears FLAG_KEEP_SCREEN_ON (128). The intent uses FLAG_ACTIVITY_CLEAR_TOP (67108864) to
        // return to an existing init activity with the update extra set.
        owner.getWindow().clearFlags(128);
        Intent intent = new Intent(owner.getApplicationContext(), init.class);
        intent.setFlags(67108864);
        intent.putExtra("update", true);
        owner.startActivity(intent);
    }
}
