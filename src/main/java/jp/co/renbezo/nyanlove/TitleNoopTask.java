package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

final class TitleNoopTask extends OHDialog {
    final TitleActivity owner;

    TitleNoopTask(TitleActivity activity, String title, String message) {
        super(title, message, null);
        owner = activity;
    }

    @Override
    public final void onDismissed() {}
}
