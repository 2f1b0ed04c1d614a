/*
 * Closes the WebPopup activity when its page fails. That happens on a load error, or when the
 * finished page's title is a fixed error string or starts with a three-digit code above 100
 * followed by a space. onPageStarted also closes it on certain navigations.
 */
package jp.co.renbezo.nyanlove;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class WebPopupClient extends WebViewClient {
    final WebPopup owner;

    public WebPopupClient(WebPopup popup) {
        super();
        owner = popup;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        String webTitle = view.getTitle();

        // With a null title this check is skipped, then substring throws inside the try and the
        // catch swallows it, so the popup stays open.
        if (webTitle != null && webTitle.length() > 0 && webTitle.equals("\u30da\u30fc\u30b8\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3067\u3057\u305f")) {
            owner.finish();
        } else {
            try {
                String titlePrefix = webTitle.substring(3, 4);

                // Titles such as "404 Not Found" mark an HTTP error page
                if (titlePrefix.equals(" ")) {
                    int statusCode = Integer.parseInt(webTitle.substring(0, 3));

                    if (statusCode > 100) {
                        owner.finish();
                    }
                }
            } catch (Exception e) {
                // Title might not be integer string
            }
        }

        super.onPageFinished(view, url);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // A URL ending in "/close" finishes with RESULT_OK. Any URL other than popupUrl opens
        // externally and finishes with result 1.
        if (url.endsWith("/close")) {
            // The /close check comes first, so a close URL ends with RESULT_OK even if it equals
            // popupUrl.
            owner.setResult(Activity.RESULT_OK);
            owner.finish();
        } else if (!url.equals(owner.popupUrl)) {
            // External url
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            owner.startActivity(intent);
            WebPopup.afterExternalLaunch(owner);
            // Result 1 equals Activity.RESULT_FIRST_USER and differs from RESULT_OK, which is -1,
            // so the caller can tell the two exits apart.
            owner.setResult(1);
            owner.finish();
        }
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        owner.finish();
    }
}
