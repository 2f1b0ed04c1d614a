/*
 * Clears FaChgPath.busy on click, so a later dismissal does not treat the move as still running
 * and cancel it.
 */
package jp.co.alnovio.common;

import android.content.DialogInterface;

final class ResetFlagClickListener implements DialogInterface.OnClickListener {

    ResetFlagClickListener(FaChgPath path) {
        this.path = path;
    }

    final FaChgPath path;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.path.busy = false;
    }
}
