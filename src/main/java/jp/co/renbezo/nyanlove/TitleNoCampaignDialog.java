package jp.co.renbezo.nyanlove;

import android.view.View;

import jp.co.alnovio.common.OHDialog;

/**
 * A one-button notice whose confirm hides the campaign button, index 10, so buttonViews needs at
 * least 11 entries.
 */
final class TitleNoCampaignDialog extends OHDialog {
    final TitleActivity owner;

    TitleNoCampaignDialog(TitleActivity activity, String message, String positiveText) {
        super(message, positiveText, null);
        owner = activity;
    }

    @Override
    public final void onConfirm() {
        // Hides menu button 10 with INVISIBLE, which keeps its layout space.
        owner.buttonViews[10].setVisibility(View.INVISIBLE);
    }
}
