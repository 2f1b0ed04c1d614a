/*
 * Full-screen activity showing the page named by the "url" intent extra in a WebView that fills
 * the width and is designHeight times the screen scale high, with a Back button at the bottom
 * left. Text sizes are computed in sp from the scale and the display's scaledDensity. The button's
 * listener is a WebViewerCloseListener built with this activity. onPause finishes only while
 * finishOnPause is set and clears the flag on every pause.
 */
package jp.co.renbezo.nyanlove;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import jp.co.alnovio.common.GameDataManager;
import jp.co.alnovio.common.OHActivity;

public class WebViewer extends OHActivity {

	/*
	 * Const
	 */
	private final int matchParent = ViewGroup.LayoutParams.MATCH_PARENT;
	private final int wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT;
	private final int designHeight = 600;
	private final float scale = GameDataManager.screenScale;

	/*
	 * Instance
	 */
	private float titleTextSize;
	private float bodyTextSize;
	private float buttonTextSize;
	private float smallTextSize;

	private int webHeight;

	private WebView webView;

	private boolean finishOnPause = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final float scaledDensity = metrics.scaledDensity;
		// Pixel sizes are divided by scaledDensity so they can be applied as sp; with scale 1.5
		// and scaledDensity 3 the button text is 28 * 1.5 / 3 = 14 sp.
		titleTextSize = (42 * scale) / scaledDensity;
		bodyTextSize = (38 * scale) / scaledDensity;
		buttonTextSize = (28 * scale) / scaledDensity;
		smallTextSize = (22 * scale) / scaledDensity;
		// With scale 1.5 the web area is (int)(600 * 1.5) = 900 pixels high.
		webHeight = (int)(designHeight * scale);

		final RelativeLayout layout = new RelativeLayout(getApplicationContext());
		setContentView(layout);

		webView = new WebView(appContext);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
		webView.setLayoutParams(new RelativeLayout.LayoutParams(matchParent, webHeight));
		layout.addView(webView);
		
		// 戻るボタン
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(wrapContent, wrapContent);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		RelativeLayout buttonLayout = new RelativeLayout(appContext);
		layout.addView(buttonLayout, buttonParams);

		final Button button = new Button(appContext);
		// Set in sp units to match the division by scaledDensity above.
		button.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, buttonTextSize);
		button.setText("戻る");
		button.setOnClickListener(new WebViewerCloseListener(this));
		buttonLayout.addView(button);

	}

	@Override
	public void onPause() {
		super.onPause();
		if (finishOnPause && !isFinishing()) finish();
		// The flag lasts one pause only: it is cleared whether or not the activity was finished.
		finishOnPause = false;
	}

}
