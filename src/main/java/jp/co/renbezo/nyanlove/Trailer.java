/*
 * Full-screen activity that shows one image chosen by the "charaid" extra and, on a tap anywhere
 * or on Back being released, opens PurchaseChar with CLEAR_TOP and finishes. The navigating flag
 * is set only by that path; onPause and onRestart read it, and leaving any other way ends the
 * screen, with onRestart also setting RESULT_OK before finishing.
 */
package jp.co.renbezo.nyanlove;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.co.alnovio.common.OHActivity;

public class Trailer extends OHActivity implements View.OnClickListener {

	/*
	 * Const
	 */
	private final int matchParent = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
	private final int wrapContent = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * With charaid 3 this yields "ct0399.jpg"; a missing extra defaults to 0 and gives
	 * "ct0099.jpg".
	 */
	private final String imageNameFormat = "ct%02d99.jpg";

	private boolean navigating = false;

	private void openPurchase() {
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Set before leaving so onPause and onRestart see that PurchaseChar was opened on purpose.
		navigating = true;
		final Intent intent = new Intent(getApplicationContext(), PurchaseChar.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Reacting only to the key release opens the purchase screen once per press.
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Back
			openPurchase();
		}
		// Because super is never called and false is returned, no key reaches the default Back
		// handling or the views.
		return false;
	}

	@Override
	public void onClick(View v) {
		openPurchase();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A window feature has to be requested before setContentView, so this precedes building
		// the layout.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

		final RelativeLayout layout = new RelativeLayout(getApplicationContext());
		layout.setOnClickListener(this);
		setContentView(layout);
		final ImageView image = new ImageView(getApplicationContext());
		final Intent intent = getIntent();
		final int charaID = intent.getIntExtra("charaid", 0);
		AdvRun.showPicture(image, String.format(imageNameFormat, charaID));
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		layout.addView(image, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onPause() {
		super.onPause();

		// Leaving without opening PurchaseChar, for example by switching apps, ends this screen.
		if (!navigating && !isFinishing()) {
			finish();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();

		// When the screen comes back after being stopped without navigating, it reports RESULT_OK
		// and closes.
		if (!navigating) {
			setResult(android.app.Activity.RESULT_OK);
			finish();
		}
	}

}
