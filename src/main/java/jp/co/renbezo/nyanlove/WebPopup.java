/*
 * Full-screen activity showing a centered WebView over a translucent dark backdrop, loading
 * popupUrl with the popup width added as a query. JavaScript is on and a WebPopupClient built with
 * this activity handles page events. Every resume clears the cache and reloads, any pause not
 * already finishing ends the activity, and onDestroy detaches and destroys the WebView. popupShown
 * is set in onCreate and cleared only through afterExternalLaunch.
 */
package jp.co.renbezo.nyanlove;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import jp.co.alnovio.common.GameDataManager;
import jp.co.alnovio.common.OHActivity;

/**
 * Centered web popup sized from a design frame of 1152 by 720 times GameDataManager.screenScale, over
 * a dark translucent backdrop.
 */
public class WebPopup extends OHActivity {

	/*
	 * Const
	 */
	private final int wrapSize = ViewGroup.LayoutParams.WRAP_CONTENT;

	/*
	 * Const
	 */
	private final int designWidth = 1152;
	private final int designHeight = 720;
	/**
	 * Read when the instance is built, so a change to screenScale later does not resize an open
	 * popup.
	 */
	private final float scale = GameDataManager.screenScale;

	/*
	 * Instance
	 */
	private WebView webView;

	boolean popupShown;

	String popupUrl = "https://game.example/popup.php";

	/**
	 * Static hook that clears popupShown on the given popup.
	 */
	static void afterExternalLaunch(WebPopup popup) {
		popup.popupShown = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

		popupShown = true;

		// With scale 1.5 the popup is (int)(1152 * 1.5) by (int)(720 * 1.5) = 1728 by 1080 pixels.
		int popupWidth = (int)(designWidth * scale);
		int popupHeight = (int)(designHeight * scale);
		// The width is appended once per instance, e.g. popup.php?w=1728, so the page can lay out
		// for that size.
		popupUrl += "?w=" + popupWidth;

		final RelativeLayout layout = new RelativeLayout(getApplicationContext());
		// Black at alpha 0x30 darkens the screen behind the popup.
		layout.setBackgroundColor(0x30000000);
		setContentView(layout);
		
		webView = new WebView(getApplicationContext());
		webView.setVerticalScrollbarOverlay(true);
		webView.setHorizontalScrollbarOverlay(true);
		// A 100 percent initial zoom keeps the page at the pixel width it was told.
		webView.setInitialScale(100);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);

		// クライアント設定
		WebPopupClient client = new WebPopupClient(this);
		webView.setWebViewClient(client);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setFocusable(false);

		RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(popupWidth, popupHeight);
		webParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(webView, webParams);

	}

	@Override
	public void onDestroy() {
		((ViewGroup) webView.getParent()).removeView(webView);
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Any pause closes the popup, so it never resumes in the background.
		if (!isFinishing()) finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing the cache first makes each resume fetch the page from the server again.
		webView.clearCache(true);
		webView.loadUrl(popupUrl);
	}

}
