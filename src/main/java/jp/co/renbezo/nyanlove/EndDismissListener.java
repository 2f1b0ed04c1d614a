/*
 * Finishes the owning end activity whenever the dialog this listener is attached to is dismissed,
 * however the dismissal happens.
 */
package jp.co.renbezo.nyanlove;

import android.content.DialogInterface;

final class EndDismissListener implements DialogInterface.OnDismissListener {
    final end owner;

    EndDismissListener(end activity) {
        super();
        owner = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        owner.finish();
    }
}
