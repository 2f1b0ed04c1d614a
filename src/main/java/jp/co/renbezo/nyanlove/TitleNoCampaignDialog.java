package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

final class TitleNoCampaignDialog extends OHDialog {
    final TitleActivity owner;

    TitleNoCampaignDialog(TitleActivity activity, String message, String positiveText) {
        super(message, positiveText, null);
        owner = activity;
    }

    @Override
    public final void onConfirm() {
        // Hides menu button 10 with INVISIBLE (4), which keeps its layout space.
        owner.buttonViews[10].setVisibility(4);
    }
}
