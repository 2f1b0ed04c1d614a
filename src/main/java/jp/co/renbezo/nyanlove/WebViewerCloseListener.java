/*
 * Click handler that finishes the owning WebViewer activity and does nothing else.
 */
package jp.co.renbezo.nyanlove;

import android.view.View;

final class WebViewerCloseListener implements View.OnClickListener {
    final WebViewer owner;

    WebViewerCloseListener(WebViewer viewer) {
        this.owner = viewer;
    }

    @Override
    public final void onClick(View view) {
        owner.finish();
    }
}
