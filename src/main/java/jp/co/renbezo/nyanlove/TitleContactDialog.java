/*
 * Confirm opens TitleActivity.contactUri in an external viewer and then runs afterExternalLaunch;
 * cancel puts the selected menu button back to its first bitmap.
 */
package jp.co.renbezo.nyanlove;

import android.content.Intent;

import jp.co.alnovio.common.OHDialog;

final class TitleContactDialog extends OHDialog {
    final TitleActivity owner;

    TitleContactDialog(TitleActivity activity, String message, String positiveText, String negativeText) {
        super(message, positiveText, negativeText);
        owner = activity;
    }

    @Override
    public final void onConfirm() {
        Intent intent = new Intent(Intent.ACTION_VIEW, TitleActivity.contactUri);
        owner.startActivity(intent);
        TitleActivity.afterExternalLaunch(owner);
    }

    @Override
    public final void onCancel2() {
        owner.buttonViews[owner.selectedIndex].setImageBitmap(owner.buttonBitmaps[owner.selectedIndex][0]);

        // The menu state is reset only when input is currently disabled on the title screen.
        if (!owner.inputEnabled) {
            TitleActivity.resetMenuState(owner);
        }
    }
}
