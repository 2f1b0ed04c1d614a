/*
 * Plays the click sound when AdvRun.seEnabled is set, opens TitleActivity.termsUri in an external
 * viewer, then calls afterExternalLaunch on the title activity.
 */
package jp.co.renbezo.nyanlove;

import android.content.Intent;
import android.view.View;

import jp.co.alnovio.common.GameDataManager;

final class TitleTermsLinkListener implements View.OnClickListener {
    final TitleActivity owner;

    TitleTermsLinkListener(TitleActivity activity) {
        super();
        owner = activity;
    }

    @Override
    public final void onClick(View view) {
        if (AdvRun.seEnabled) {
            GameDataManager.playSe("stse.ogg");
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, TitleActivity.termsUri);
        owner.startActivity(intent);
        TitleActivity.afterExternalLaunch(owner);
    }
}
