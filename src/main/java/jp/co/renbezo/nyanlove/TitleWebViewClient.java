/*
 * Controls the title screen's banner WebView: it shows or hides the view according to the loaded
 * page's title, and hands any navigation away from TitleActivity.bannerUrl to an external app. A
 * load error hides the activity's bannerWebView field rather than the view passed in.
 */
package jp.co.renbezo.nyanlove;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.alnovio.common.GameDataManager;

final class TitleWebViewClient extends WebViewClient {
    final TitleActivity owner;

    TitleWebViewClient(TitleActivity activity) {
        super();
        owner = activity;
    }

    /**
     * The byte argument is ignored. It only selects this constructor over the other one.
     */
    TitleWebViewClient(TitleActivity activity, byte unused) {
        this(activity);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        String webTitle = view.getTitle();
        String notFound = "\u30da\u30fc\u30b8\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3067\u3057\u305f"; // "ページが見つかりませんでした"

        if (webTitle.equals(notFound)) {
            view.setVisibility(View.INVISIBLE);
        } else {
            try {
                // Examples: "Home page" has "e" at index 3 and stays visible; "404 Not Found"
                // parses to 404 and is hidden; "050 x" gives 50 and stays visible; a title shorter
                // than four characters, or one with a non-numeric prefix, throws, and the catch
                // leaves the view visible.
                String titlePrefix = webTitle.substring(3, 4);

                // Titles such as "404 Not Found" mark an HTTP error page
                if (!titlePrefix.equals(" ")) {
                    view.setVisibility(View.VISIBLE);
                    super.onPageFinished(view, url);
                    // Returning here keeps super.onPageFinished from being called twice.
                    return;
                }

                int statusCode = Integer.parseInt(webTitle.substring(0, 3));

                if (statusCode > 100) {
                    view.setVisibility(View.INVISIBLE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                view.setVisibility(View.VISIBLE);
            }
        }

        super.onPageFinished(view, url);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // The exact banner URL gets no extra handling; every other URL is also opened with
        // ACTION_VIEW.
        boolean isSameUrl = url.equals(TitleActivity.bannerUrl);

        if (!isSameUrl) {
            // Open other URLs in an external app
            if (AdvRun.seEnabled) {
                GameDataManager.playSe("stse.ogg");
            }

            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            owner.startActivity(intent);
            TitleActivity.afterExternalLaunch(owner);
        }
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        TitleActivity.logCallerMessage("ReceivedError");
        owner.bannerWebView.setVisibility(View.INVISIBLE);
    }
}
