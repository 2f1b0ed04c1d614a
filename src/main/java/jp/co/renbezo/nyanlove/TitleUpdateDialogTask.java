package jp.co.renbezo.nyanlove;

import android.content.Intent;

import jp.co.alnovio.common.OHDialog;
import jp.co.alnovio.common.init;

final class TitleUpdateDialogTask extends OHDialog {
    final TitleActivity owner;

    TitleUpdateDialogTask(TitleActivity activity, String title, String message, String extra) {
        super(title, message, extra);
        owner = activity;
    }

    @Override
    public final void onConfirm() {
        // Opens init with the update extra set to true.
        Intent intent = new Intent(owner.getApplicationContext(), init.class);
        intent.putExtra("update", true);
        owner.startActivity(intent);
    }
}
