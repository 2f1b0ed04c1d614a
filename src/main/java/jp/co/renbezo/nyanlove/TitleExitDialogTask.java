package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

final class TitleExitDialogTask extends OHDialog {
    final TitleActivity owner;

    TitleExitDialogTask(TitleActivity activity, String title, String message, String extra) {
        super(title, message, extra);
        owner = activity;
    }

    @Override
    public final void onConfirm() {
        owner.finish();
    }

    @Override
    public final void onCancel2() {
        owner.finish();
        System.exit(0);
    }
}
