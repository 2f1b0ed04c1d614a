package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

final class TitleHideButtonTask extends OHDialog {
    final TitleActivity owner;

    TitleHideButtonTask(TitleActivity activity, String title, String message) {
        super(title, message, null);
        owner = activity;
    }

    @Override
    public final void onConfirm() {
        // Hides menu button 10 with INVISIBLE (4), which keeps its layout space.
        owner.buttonViews[10].setVisibility(4);
    }
}
