/*
 * Builds the title screen in code and routes the player's choices from it. onCreate reads saved
 * settings into AdvRun's static fields, then lays out the views: a full-screen background, a
 * corner image, eleven image buttons, a banner WebView, the version text and two text links.
 * onTouch tracks one selected button through down, move, up and cancel, swapping its normal,
 * pressed or disabled bitmap. On release it disables input and posts TitleMenuRunnable; onResume,
 * onDownloadSelected and resetMenuState turn input back on. onResume also starts music, a random
 * unlocked voice and the run() timer that reloads the banner, and onPause stops them.
 */
package jp.co.renbezo.nyanlove;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.co.alnovio.common.CatalogEntry;
import jp.co.alnovio.common.GameDataManager;
import jp.co.alnovio.common.OHActivity;

/**
 * Acts as the touch listener for its own button views, set in createButtonView, and as the
 * Runnable that the banner timer posts to handler.
 */
public class TitleActivity extends OHActivity implements OnTouchListener, Runnable {
	
	private final int modeNormal			= 0;	// 通常モード（定数）
	private final int modeAlternate		= 1;	// 代替モード（定数）
	
	/**
	 * Indexes into buttonViews and buttonBitmaps. indexOne is also the gap between a button's
	 * index and its view ID, so ID = index + 1.
	 */
	private final int indexZero			= 0;
	private final int indexOne			= 1;
	private final int indexTwo			= 2;
	private final int indexThree			= 3;
	private final int indexFour			= 4;
	private final int indexFive			= 5;
	private final int indexSix			= 6;
	private final int indexSeven			= 7;
	private final int indexEight			= 8;
	private final int indexNine			= 9;
	private final int indexTen			= 10;
	
	/**
	 * Passed to setResult when the back key finishes the screen.
	 */
	private final int resultCancelCode	= -1;	// 終了状態（定数）
	private final int resultFailCode		= -2;
	
	/**
	 * Read once, when the activity object is constructed. Every design-pixel size below is
	 * multiplied by it.
	 */
	private final float displayScale				= GameDataManager.screenScale;
	
	static final Uri emptyUri				= Uri.parse("http://");		// 作業用URL（定数）
	static final Uri joysoundAppUri			= Uri.parse("http://portal.example/appgame/");
	static final Uri tweetUri				= Uri.parse("https://twitter.com/intent/tweet?text=%23%E5%B8%9D%E3%82%AB%E3%83%AC%20%23%E5%B8%9D%E5%9C%8B%E3%82%AB%E3%83%AC%E3%82%A4%E3%83%89%20http%3A%2F%2Fsite.example%2F");
	static final Uri nyanloveSiteUri		= Uri.parse("http://game.example");
	static final Uri contactUri				= Uri.parse("http://support.example/contact/");
	static final Uri termsUri				= Uri.parse("http://game.example/kiyaku/");
	static final Uri privacyUri				= Uri.parse("http://game.example/appprivacy/");
	
	private final String backgroundImageName		= "stmbg001.jpg";
	private final String cornerImageName			= "stmcp.png";
	
	/**
	 * Each format takes the 1-based button number and yields the normal, pressed and disabled file
	 * in that order, which matches normalImageIndex, pressedImageIndex and disabledImageIndex. For
	 * example, index 2 gives "stmbt003.png", "stmbt003n.png" and "stmbt003x.png".
	 */
	private final String[] buttonImageFormats		= {
		"stmbt%03d.png",
		"stmbt%03dn.png",
		"stmbt%03dx.png",
	};
	
	private final int unusedLimitA = 200;
	/**
	 * The same count as the length of buttonViews; onResume uses it as the upper bound for
	 * selectedIndex.
	 */
	private final int buttonCount = 11;
	
	private final int unusedLimitC = 100;
	private final int unusedLimitD = 580;
	
	private final String termsLabel					= "利用規約";
	private final String privacyLabel				= "ｱﾌﾟﾘｹｰｼｮﾝ･ﾌﾟﾗｲﾊﾞｼｰﾎﾟﾘｼｰ";
	
	/**
	 * Static and set in onCreate with the banner's scaled pixel width; run() reloads it on every
	 * tick.
	 */
	static String bannerUrl;
	
	/**
	 * The Base values are in a 1280-pixel-wide design space. onCreate scales them by displayScale
	 * and subtracts the horizontal overflow from the left margins, which centres the design in the
	 * real window.
	 */
	private int fullWidthPx				= 0;		// 画面サイズ（内包）
	private int bottomBarHeight			= 0;		// ボタンエリアの高さ
	private final int layout2MarginLeftBase	= 785;
	private final int layout2MarginTopBase	= 0;
	private int layout2MarginLeft		= 0;		// バナーLayoutの左マージン
	private int layout2MarginTop		= 0;		// バナーLayoutの上マージン
	private final int buttonMarginLeftBase	= 0;
	private final int buttonMarginTopBase	= 219;
	private int buttonMarginLeft		= 0;		// ボタン[8]の左マージン
	private int buttonMarginTop			= 0;		// ボタン[8]の上マージン
	private final int bannerMarginLeftBase	= 90;
	private final int bannerMarginTopBase	= 0;
	private int bannerMarginLeft		= 0;		// バナーWebViewの左マージン
	private int bannerMarginTop			= 0;		// バナーWebViewの上マージン
	private final int bannerWidthBase		= 420;
	private final int bannerHeightBase	= 80;
	private int bannerWidth				= 0;		// バナーWebViewの幅
	private int bannerHeight			= 0;		// バナーWebViewの高さ
	
	/**
	 * While false, onTouch returns without acting and the back key is ignored. It is cleared after
	 * a button release and set again by onResume, resetMenuState or onDownloadSelected.
	 */
	boolean inputEnabled;							// 入力有効（ライフサイクルで管理）
	
	/**
	 * 0 is normal. 1 means the finger left the button's bounds, so the coming ACTION_UP only
	 * restores the image and does not trigger the menu.
	 */
	private int dragState;							// タッチ中のドラッグ状態（接触／離脱）
	/**
	 * Bounds of the touched button in its parent's coordinates, captured on ACTION_DOWN.
	 */
	private float touchTop;							// タッチ範囲（上）
	private float touchBottom;						// タッチ範囲（下）
	private float touchLeft;						// タッチ範囲（左）
	private float touchRight;						// タッチ範囲（右）
	/**
	 * The index of the last button touched, starting at 0. onResume and onDownloadSelected use it
	 * to put that button's image back.
	 */
	int selectedIndex;								// 入力対象のButtonImageIndex
	
	private final int imageCount					= 2;
	private final int imageCountWithDisabled		= 3;
	/**
	 * Positions within each row of buttonBitmaps.
	 */
	private final int normalImageIndex				= 0;				// 画像種類別のindex
	private final int pressedImageIndex				= 1;
	private final int disabledImageIndex			= 2;
	
	
	/**
	 * Each row holds two bitmaps (normal, pressed), except row 1, which holds a third, disabled
	 * one.
	 */
	Bitmap[][] buttonBitmaps = new Bitmap[11][];
	ImageView[] buttonViews = new ImageView[11];
	private ImageView backgroundView;
	WebView bannerWebView;
	
	
	/**
	 * Loaded from the "prologue" preference. While false, button 1 always shows its disabled
	 * image.
	 */
	public boolean prologueRead = false;								// プロローグを読み終わったフラグ
	
	/**
	 * These are sp values, since setTextSize(float) takes sp. Dividing scaled pixels by
	 * scaledDensity makes the drawn size come out at 28 or 22 times displayScale in pixels.
	 */
	private float versionTextSize;		// バージョンテキストサイズ
	private float linkTextSize;			// リンクテキストサイズ
	private final int textColor		= 0xff4c264c;	// 文字色
	private final int shadowColor	= 0xffffffff;	// シャドウ色
	
	
	/**
	 * Set by afterExternalLaunch and consumed once by the next onResume.
	 */
	boolean pendingMainStart = false;// 復帰時にメイン画面（mode 2）へ移るフラグ
	
	
	/**
	 * Bound to the looper of the thread that creates the activity. Only the banner timer is posted
	 * to it, so onPause's removeCallbacks cancels just that.
	 */
	private final Handler handler = new Handler();
	
	
	/**
	 * A null bitmap gives an invisible view. Only views built with onClick true report touches to
	 * onTouch.
	 */
	private ImageView createButtonView(Bitmap bitmap, boolean onClick) {
		ImageView bitmapButton = new ImageView(getApplicationContext());
		if (bitmap == null) {
			bitmapButton.setVisibility(View.INVISIBLE);
		}
		bitmapButton.setImageBitmap(bitmap);
		if (onClick) {
			bitmapButton.setOnTouchListener(this);
		}
		bitmapButton.setScaleType(ScaleType.CENTER_CROP);
		return bitmapButton;
	}
	
	
	/**
	 * rect[0] is the width and rect[1] the height, as getScaledSize returns them.
	 */
	private static LayoutParams createLayoutParams(int[] rect) {
		return new LayoutParams(rect[0], rect[1]);
	}
	
	/**
	 * The bitmap size is multiplied by displayScale and truncated. For example, 200x100 at 1.5
	 * becomes 300x150. A null bitmap gives {0, 0}.
	 */
	private int[] getScaledSize(Bitmap bitmap) {
		return bitmap == null ? new int[] { 0, 0 } : new int[] {
			(int)(bitmap.getWidth() * displayScale),
			(int)(bitmap.getHeight() * displayScale)
		};
	}
	
	/**
	 * Returns null and logs when the file cannot be read. BitmapFactory also returns null for
	 * bytes it cannot decode, and callers treat null as a hidden, zero-sized view.
	 */
	private static Bitmap loadBitmapAsset(String name) {
		Bitmap bitmap = null;
		byte[] data = GameDataManager.readFile(name);
		if (data == null) {
			logMessage("title.onCreate", "dlg=1");
		} else {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		return bitmap;
	}
	
	private LayoutParams createBitmapLayoutParams(Bitmap bitmap) {
		if (bitmap == null) {
			// A button without its image is hidden and takes no room.
			return new LayoutParams(0, 0);
		}
		int[] rect = getScaledSize(bitmap);
		return new LayoutParams(rect[0], rect[1]);
	}
	
	
	/**
	 * 選択結果による画面遷移
	 * @param result 正なら本編へ
	 */
	@Override
	protected final void onDownloadSelected(int result) {
		// A positive result resets AdvRun.mode, opens main with mode 1 and closes this screen. Any
		// other result puts back the pressed button's normal image and re-enables input.
		super.onDownloadSelected(result);
		
		if (result > 0) {
			// 復元
			AdvRun.mode = 0;
			
			Intent nextIntent = new Intent(getApplicationContext(), main.class);
			nextIntent.putExtra("mode", 1);
			startActivity(nextIntent);
			finish();
		} else {
			dragState = 0; // 通常
			buttonViews[selectedIndex].setImageBitmap(buttonBitmaps[selectedIndex][normalImageIndex]);
			inputEnabled = true; // 入力許可
		}
	}
	
	
	/**
	 * メニュー入力を再び受け付ける（画面遷移しなかった時）
	 */
	static void resetMenuState(TitleActivity activity) {
		// Only the state is reset here; the button image is left as it is.
		activity.dragState = 0; // 通常
		activity.inputEnabled = true; // 入力許可
	}
	
	/**
	 * 外部アプリ起動後、復帰時にメイン画面（mode 2）へ移る
	 */
	static void afterExternalLaunch(TitleActivity activity) {
		// The flag is checked only at the end of onResume, so the jump happens when this screen
		// next returns to the foreground.
		activity.pendingMainStart = true;
	}
	
	/**
	 * ゲームデータが揃っていなければダウンロード選択ダイアログを出す
	 * @return ダイアログを出した時true
	 */
	static boolean interceptNewGame(TitleActivity activity) {
		// The result tells the caller whether a dialog took over the new-game action.
		return activity.tryShowDownloadDialog(1);
	}
	
	/**
	 * バックキー対応
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 処理中の時は処理しない
		if (inputEnabled && event.getAction() == KeyEvent.ACTION_UP) {
			// Only ACTION_UP of the back key acts. The superclass method is never called, so no
			// other key is passed on to views or onKeyDown.
			switch (event.getKeyCode()) {
			
			case KeyEvent.KEYCODE_BACK:
				setResult(resultCancelCode);
				// The task is sent to the back before this activity finishes.
				moveTaskToBack(true);
				finish();
				break;
				
			default:
				break;
			}
		}
		return false;
	}
	
	
	/**
	 * 生成
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logMessage("title", "onCreate");
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// requestWindowFeature must run before setContentView, which is called further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setCurrentActivity(this);// Activityを記録
		
		//----------------------------------------------------------------------
		// 設定を読み込む
		//----------------------------------------------------------------------
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		/** プロローグを読んでいるか */
		prologueRead = pref.getBoolean("prologue", false);
		// Each preference falls back to the default shown when its key is absent, for example a
		// talk speed of 60 and an autosave mode of 1.
		AdvRun.voiceEnabled =  pref.getBoolean("voice", true);
		AdvRun.seEnabled = pref.getBoolean("sound", true);
		AdvRun.bgmEnabled = pref.getBoolean("music", true);
		AdvRun.autoSave = pref.getBoolean("talkauto", false);
		AdvRun.skipMode = pref.getInt("talkskip", 0);
		AdvRun.talkWait = pref.getInt("talkspeed", 60);
		AdvRun.bgAutoSaveMode = pref.getInt("autosave", 1);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Used only to turn pixel text sizes into sp.
		float scale = metrics.scaledDensity;
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		int windowWidth = display.getWidth();
		display.getHeight();
		// 基準幅1280に対する左右のはみ出し量
		float layoutOffset = (1280.0f * displayScale - windowWidth) / 2.0f;
		
		versionTextSize = (28.0f * displayScale) / scale;
		linkTextSize = (22.0f * displayScale) / scale;
		fullWidthPx = (int)(1080 * displayScale);
		bottomBarHeight = (int)(140 * displayScale);
		// Continuing that example: 785 * 1.5 - 60 = 1117 px.
		layout2MarginLeft = (int)(layout2MarginLeftBase * displayScale - layoutOffset);
		layout2MarginTop = (int)(layout2MarginTopBase * displayScale);
		buttonMarginLeft = (int)(buttonMarginLeftBase * displayScale - layoutOffset);
		buttonMarginTop = (int)(buttonMarginTopBase * displayScale);
		bannerMarginLeft = (int)(bannerMarginLeftBase * displayScale - layoutOffset);
		bannerMarginTop = (int)(bannerMarginTopBase * displayScale);
		bannerWidth = (int)(bannerWidthBase * displayScale);
		bannerHeight = (int)(bannerHeightBase * displayScale);
		
		RelativeLayout view = new RelativeLayout(getApplicationContext());
		
		// Views are added to this root after it is already the content view.
		setContentView(view);
		
		
		//----------------------------------------------------------------------
		// タイトル画面を作成
		//----------------------------------------------------------------------
		
		// 背景画像を追加
		backgroundView = new ImageView(getApplicationContext());
		backgroundView.setScaleType(ScaleType.CENTER_CROP);
		{
			// 背景：フルスクリーン
			LayoutParams backgroundLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			backgroundLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			view.addView(backgroundView, backgroundLayout);
		}
		
		
		// 右下隅を作成
		Bitmap cornerBitmap;
		{
			// If the image is missing, the corner view is invisible and sized 0x0. It is not given
			// to onTouch.
			cornerBitmap = loadBitmapAsset(cornerImageName);
			
			ImageView bitmapButton = createButtonView(cornerBitmap, false);
			
			LayoutParams imageLayout = createLayoutParams(getScaledSize(cornerBitmap));
			imageLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			imageLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			view.addView(bitmapButton, imageLayout);
		}
		
		// ボタンを作成
		for (int i = 0; i < buttonBitmaps.length; ++ i) {
			// This gives two images for every button, and three for button 1.
			int subLen = buttonImageFormats.length - 1;
			if (i == 1) {
				// 2番目のボタンは無効表示用の画像も読み込む
				subLen = imageCountWithDisabled;
			}
			buttonBitmaps[i] = new Bitmap[subLen];
			for (int j = 0; j < buttonBitmaps[i].length; ++ j) {
				final String buttonName = String.format(buttonImageFormats[j], (i + 1));
				buttonBitmaps[i][j] = loadBitmapAsset(buttonName);
			}
			
			// Button 1 starts disabled-looking until the prologue has been read; all other buttons
			// start with their normal image.
			ImageView bitmapButton = createButtonView(buttonBitmaps[i][(i == 1) ? (prologueRead ? normalImageIndex : disabledImageIndex) : normalImageIndex], true);
			buttonViews[i] = bitmapButton;
			
			// IDs run from 1 to 11. The RIGHT_OF rules below find the previous button through ID -
			// 1.
			bitmapButton.setId(indexOne + i);
		}
		
		// ボタンを下部中央に配置（第1層）
		RelativeLayout layout2;
		{
			// The bar shrinks to fit its buttons' width, at a fixed 140 design-pixel height,
			// centred along the bottom edge.
			LayoutParams bottomBarParams = new LayoutParams(LayoutParams.WRAP_CONTENT, bottomBarHeight);
			bottomBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			bottomBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			RelativeLayout layout = new RelativeLayout(getApplicationContext());
			view.addView(layout, bottomBarParams);
			
			// ボタン[0]を配置
			LayoutParams button0Params = createBitmapLayoutParams(buttonBitmaps[indexZero][normalImageIndex]);
			layout.addView(buttonViews[indexZero], button0Params);
			// ボタン[1]を配置
			LayoutParams button1Params = createBitmapLayoutParams(buttonBitmaps[indexOne][disabledImageIndex]);
			// For example, button 1 has ID 2, so this rule refers to ID 1, which is button 0. Each
			// button in the bar chains to the right of the one before it.
			button1Params.addRule(RelativeLayout.RIGHT_OF, buttonViews[indexOne].getId() - indexOne);
			layout.addView(buttonViews[indexOne], button1Params);
			// ボタン[2]を配置
			LayoutParams button2Params = createBitmapLayoutParams(buttonBitmaps[indexTwo][normalImageIndex]);
			button2Params.addRule(RelativeLayout.RIGHT_OF, buttonViews[indexTwo].getId() - indexOne);
			layout.addView(buttonViews[indexTwo], button2Params);
			
			// ボタン[3]を配置
			LayoutParams button3Params = createBitmapLayoutParams(buttonBitmaps[indexThree][normalImageIndex]);
			button3Params.addRule(RelativeLayout.RIGHT_OF, buttonViews[indexThree].getId() - indexOne);
			layout.addView(buttonViews[indexThree], button3Params);
			
			// ボタン[4]を配置
			LayoutParams button4Params = createBitmapLayoutParams(buttonBitmaps[indexFour][normalImageIndex]);
			button4Params.addRule(RelativeLayout.RIGHT_OF, buttonViews[indexFour].getId() - indexOne);
			layout.addView(buttonViews[indexFour], button4Params);
			
			// ボタン[9][10]用のレイアウト
			{
				// A second container, placed by margins from the root's top left, holds buttons 9
				// and 10.
				LayoutParams layout2Params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layout2Params.setMargins(layout2MarginLeft, layout2MarginTop, 0, 0);
				layout2 = new RelativeLayout(getApplicationContext());
				view.addView(layout2, layout2Params);
			}
			{
				// The WebView is 2 px taller than the scaled banner height.
				int[] rect = { bannerWidth, bannerHeight + 2 };
				bannerUrl = "https://banner.example/banner.php?w=" + bannerWidth;
				bannerWebView = new WebView(getApplicationContext());
				// The WebView takes ID 6, the same ID as button index 5.
				bannerWebView.setId(buttonViews[indexFive].getId());
				bannerWebView.setVerticalScrollbarOverlay(true);
				bannerWebView.setHorizontalScrollbarOverlay(true);
				// 表示初期倍率（％）
				bannerWebView.setInitialScale(100);
				// setLayerType needs API level 11 (HONEYCOMB) or later, so older devices skip it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// ソフトウェア描画に切り替え
					bannerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
				bannerWebView.setVerticalScrollBarEnabled(false);
				bannerWebView.setHorizontalScrollBarEnabled(false);
				bannerWebView.getSettings().setJavaScriptEnabled(true);
				TitleWebViewClient client = new TitleWebViewClient(this);
				bannerWebView.setWebViewClient(client);
				LayoutParams webViewLayout = createLayoutParams(rect);
				webViewLayout.setMargins(bannerMarginLeft, bannerMarginTop, 0, 0);
				
				// A transparent background lets the title background show through the WebView.
				bannerWebView.setBackgroundColor(Color.TRANSPARENT);
				
				bannerWebView.setFocusable(false);
				view.addView(bannerWebView, webViewLayout);
			}
			
			// ボタン[8]を配置
			{
				// Centred horizontally in the root, 219 design pixels from the top; the left
				// margin carries the horizontal overflow correction.
				LayoutParams button8Params = createBitmapLayoutParams(buttonBitmaps[indexEight][normalImageIndex]);
				button8Params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				button8Params.setMargins(buttonMarginLeft, buttonMarginTop, 0, 0);
				view.addView(buttonViews[indexEight], button8Params);
			}
			{
				// ボタン[9]を配置
				LayoutParams button9Params = createBitmapLayoutParams(buttonBitmaps[indexNine][normalImageIndex]);
				// RelativeLayout resolves RIGHT_OF by ID when it lays out, so button 10 can be
				// added after the rule that points to it.
				button9Params.addRule(RelativeLayout.RIGHT_OF, buttonViews[indexTen].getId());
				layout2.addView(buttonViews[indexNine], button9Params);
				// ボタン[10]を配置
				LayoutParams button10Params = createBitmapLayoutParams(buttonBitmaps[indexTen][normalImageIndex]);
				layout2.addView(buttonViews[indexTen], button10Params);
			}
			
			// 条件によりボタン[10]を非表示
			if (GameDataManager.campaignState != 1) {
				// INVISIBLE keeps button 10's space, so button 9 stays in place to its right.
				buttonViews[indexTen].setVisibility(View.INVISIBLE);
			}
		}
		
		
		// バージョンを表示
		TextView versionTextView = null;
		LayoutParams titleViewLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleViewLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		titleViewLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
		{
			versionTextView = new TextView(getApplicationContext());
			// ID 100, and 101 and 102 for the links, do not clash with the button IDs 1 to 11.
			versionTextView.setId(100);
			
			// テキストサイズを設定
			versionTextView.setTextSize(versionTextSize);
			versionTextView.setPadding((int)(10.0f * displayScale), 0, 0, 0);
			versionTextView.setTextColor(textColor);
			versionTextView.setShadowLayer(2.1f, 0.0f, 0.0f, shadowColor);
			
			PackageInfo packageInfo = null;
			PackageManager manager= getApplicationContext().getPackageManager();
			try {
				// A lookup failure drops into the catch and shows the error text in place of the
				// version.
				packageInfo = manager.getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_ACTIVITIES);
				String versionName = packageInfo.versionName;
				final String clientVersion = "ver." + versionName;
				versionTextView.setText(clientVersion);
			} catch (Exception e) {
				versionTextView.setText("バージョンが取得エラー");
			}
			
			view.addView(versionTextView, titleViewLayout);
		}
		
		// リンクを表示
		// バージョン表示と右下隅画像の間に配置
		LayoutParams titleViewLayout2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		{
			RelativeLayout titleView = new RelativeLayout(getApplicationContext());
			// The width left for the links is the window width minus an estimate of the version
			// text (text size times character count) and the scaled corner image width (0 when the
			// corner image is missing).
			titleViewLayout2.width = (int)(windowWidth - (versionTextSize * versionTextView.getText().length() + getScaledSize(cornerBitmap)[0]));
			titleViewLayout2.addRule(RelativeLayout.RIGHT_OF, versionTextView.getId());
			view.addView(titleView, titleViewLayout2);
			
			LayoutParams titleViewLayout3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			titleViewLayout3.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
			RelativeLayout titleView2 = new RelativeLayout(getApplicationContext());
			// The links are centred within the width left between the version text and the corner
			// image.
			titleView.addView(titleView2, titleViewLayout3);
			
			// リンク（１つ目）
			LayoutParams linkViewLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			linkViewLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
			TextView linkView = new TextView(getApplicationContext());
			linkView.setId(versionTextView.getId() + 1);
			
			// テキストサイズを設定
			linkView.setTextSize(linkTextSize);
			linkView.setPadding((int)(50.0f * displayScale), 0, 0, 0); //左余白（パディング）
			linkView.setTextColor(textColor);
			linkView.setText(termsLabel);
			linkView.setShadowLayer(2.1f, 0.0f, 0.0f, shadowColor);
			linkView.setOnClickListener(new TitleTermsLinkListener(this));
			titleView2.addView(linkView, linkViewLayout);
			
			// リンク（２つ目）
			LayoutParams linkViewLayout2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			linkViewLayout2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
			linkViewLayout2.addRule(RelativeLayout.RIGHT_OF, linkView.getId());
			TextView linkView2 = new TextView(getApplicationContext());
			linkView2.setId(linkView.getId() + 1);
			
			// テキストサイズを設定
			linkView2.setTextSize(linkTextSize);
			linkView2.setPadding((int)(75.0f * displayScale), 0, 0, 0);
			linkView2.setTextColor(textColor);
			linkView2.setText(privacyLabel);
			linkView2.setShadowLayer(2.1f, 0.0f, 0.0f, shadowColor);
			linkView2.setOnClickListener(new TitlePrivacyLinkListener(this));
			titleView2.addView(linkView2, linkViewLayout2);
		}
		
		
		// onStart runs this same load on every start, this first one included. An OutOfMemoryError
		// opens dialog 109001.
		try {
			AdvRun.loadPicture(backgroundView, backgroundImageName);
		} catch (OutOfMemoryError e) {
			showDialog(109001);
		}
		GameDataManager.loadCatalog();
	}
	
	/**
	 * ダイアログ生成
	 * @param id ダイアログID
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog builds each ID once through this method and reuses the dialog after that.
		// Each case returns what its helper's show call gives back, and unknown IDs go to the
		// superclass.
		final Dialog dialog;
		switch (id) {
		// 各種ダイアログ
		case 109001:
			{
				final String message = "メモリーが不足しています。\n設定：アプリケーションの管理よりアプリを終了し、再起動してみて下さい。";
				final String positiveText = "OK";
				final String negativeText = "直ちに強制終了";
				dialog = new TitleExitDialog(this, message, positiveText, negativeText).show(this);
			}
			break;
			
		case 109002:
			{
				final String message = "画像が読み込めません。\n更新チェックを行ないますがよろしいですか？";
				final String positiveText = "はい";
				final String negativeText = "いいえ";
				dialog = new TitleUpdateCheckDialog(this, message, positiveText, negativeText).show(this, true);
			}
			break;
			
		case 109003:
			{
				final String message = "ゲームを進めるには章のダウンロードが必要となります。\nこのままダウンロードを開始しますか？\n※注意※\nこちらのデータにつきましては、ボイスデータ量が大きいため\nダウンロードが完了するまでに長時間かかる場合がございます。\nご注意ください。";
				final String positiveText = "はい";
				final String negativeText = "いいえ";
				dialog = new TitleChapterDownloadDialog(this, message, positiveText, negativeText).show(this);
			}
			break;
			
		case 105005:
			{
				final String message = "現在、キャンペーンを行っておりません。";
				final String positiveText = "OK";
				dialog = new TitleNoCampaignDialog(this, message, positiveText).show(this);
			}
			break;
			
		case 105004:
			{
				final String message = "お問い合わせフォームへ接続しますか。";
				final String positiveText = "はい";
				final String negativeText = "いいえ";
				dialog = new TitleContactDialog(this, message, positiveText, negativeText).show(this);
			}
			break;
			
		case 109004:
			{
				final String message = "プロローグプレイ後、選択可能になります。";
				final String positiveText = "OK";
				dialog = new TitlePrologueRequiredDialog(this, message, positiveText).show(this);
			}
			break;
			
		case 300000:
			{
				final String message = "ダミー";
				final String positiveText = "OK";
				dialog = new TitleDummyDialog(this, message, positiveText).show(this);
			}
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	
	/**
	 * 破棄処理
	 */
	@Override
	public void onDestroy() {
		logMessage("title", "onDestroy");
		// Clearing the drawables first stops the views from holding the bitmaps. After this,
		// buttonViews and buttonBitmaps are null.
		if (backgroundView != null) {
			backgroundView.setImageDrawable(null);
		}
		backgroundView = null;
		if (buttonViews != null) {
			for (int i = 0; i < buttonViews.length; ++ i) {
				if (buttonViews[i] != null) {
					buttonViews[i].setImageDrawable(null);
				}
				buttonViews[i] = null;
				if (buttonBitmaps[i] != null) {
					for (int j = 0; j < buttonBitmaps[i].length; ++ j) {
						if (buttonBitmaps[i][j] != null) {
							buttonBitmaps[i][j] = null;
						}
					}
					buttonBitmaps[i] = null;
				}
			}
			buttonViews = null;
			buttonBitmaps = null;
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * ポーズ画面
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		// 音声停止
		GameDataManager.playLoopingBgm(null);
		GameDataManager.playVoice(null);
		
		// Stops the banner reload while paused; onResume posts it again.
		handler.removeCallbacks(this);
	}
	
	
	/**
	 * オプションメニュー表示画面
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		
		// Preparing the options menu opens the Option screen each time, after setting AdvRun.mode
		// to 40.
		AdvRun.mode = 40;
		Intent nextIntent = new Intent(getApplicationContext(), Option.class);
		startActivity(nextIntent);
		
		return result;
	}
	
	/**
	 * 復帰
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// 復元
		AdvRun.mode = 0;
		
		
		// ボタン有効化処理
		inputEnabled = true;
		if (dragState != 0) {
			dragState = 0; // 通常
		}
		// An early return here skips everything below, including music, voice, the banner timer
		// and the pending jump.
		if (selectedIndex < buttonCount) {
			if (buttonViews[selectedIndex] == null || buttonBitmaps[selectedIndex] == null) { return; }
			buttonViews[selectedIndex].setImageBitmap(buttonBitmaps[selectedIndex][normalImageIndex]);
			// For a locked button 1, the line above is overridden so that it goes back to its
			// disabled image.
			if (selectedIndex == 1) {
				if (!prologueRead) {
					buttonViews[1].setImageBitmap(buttonBitmaps[1][disabledImageIndex]);
				}
			}
		}
		if (AdvRun.bgmEnabled) {
			GameDataManager.playBgm("stbgm.ogg", true);
		}
		// ボイスをランダム再生
		if (AdvRun.voiceEnabled){
			// Collects the file of every catalog entry for which checkUnlocked returns 1, from
			// every album, then picks one uniformly. With 3 entries, nextInt(3) gives 0, 1 or 2.
			// Nothing plays if none are unlocked.
			List<String> voiceList = new ArrayList<String>();
			final int voiceCount = 0;
			for (int i = 0; i < GameDataManager.albums.length; ++ i) {
				CatalogEntry[] album = GameDataManager.albums[i];
				for (int j = 0; j < album.length; ++ j) {
					if (GameDataManager.checkUnlocked(album[j].id) == 1) {
						voiceList.add(album[j].fileName);
					}
				}
			}
			if (voiceList.size() > voiceCount) {
				final int randomIndex = new Random().nextInt(voiceList.size());
				GameDataManager.playVoice(voiceList.get(randomIndex));
			}
		}
		
		/** タイマー処理 */
		handler.postDelayed(this, 0);
		
		// The flag is cleared before the jump so it fires only once. CLEAR_TOP opens main with
		// mode 2, and finish() then leads to onPause, which stops the music and voice just
		// started.
		if (pendingMainStart){
			pendingMainStart = false;
			Intent nextIntent = new Intent(getApplicationContext(), main.class);
			nextIntent.putExtra("mode", 2);
			
			nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(nextIntent);
			finish();
		}
	}
	
	/**
	 * 開始処理
	 */
	@Override
	public void onStart() {
		super.onStart();

		// 音量キーで音楽の音量を調整
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		try {
			AdvRun.loadPicture(backgroundView, backgroundImageName);
		} catch (OutOfMemoryError e) {
			showDialog(109001);
		}
	}
	
	
	/**
	 * タッチ処理
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// タッチされたボタンを記録
		for (int i = 0; i < buttonViews.length; ++ i) {
			if (v == buttonViews[i]) {
				selectedIndex = i;
			}
		}
		
		// 入力有効時のみ処理
		if (inputEnabled) {
			switch (event.getAction()) {
				
			case MotionEvent.ACTION_DOWN:
				{
					// ID - 1 gives the same index as selectedIndex for the eleven buttons.
					final int i = v.getId() - indexOne;
					touchTop = buttonViews[i].getTop();
					touchBottom = buttonViews[i].getBottom();
					touchLeft = buttonViews[i].getLeft();
					touchRight = buttonViews[i].getRight();
					// A locked button 1 keeps its disabled image. The break still returns true, so
					// the rest of the gesture keeps arriving.
					if (selectedIndex == 1) {
						if (!prologueRead) {
							buttonViews[1].setImageBitmap(buttonBitmaps[1][disabledImageIndex]);
							break;
						}
					}
					buttonViews[selectedIndex].setImageBitmap(buttonBitmaps[selectedIndex][pressedImageIndex]);
				}
				break;
				
				
			case MotionEvent.ACTION_MOVE:
				// Returning false for a locked button 1 leaves its drag state untouched.
				if (selectedIndex == 1) {
					if (!prologueRead) {
						buttonViews[1].setImageBitmap(buttonBitmaps[1][disabledImageIndex]);
						return false;
					}
				}
				{
					final int i = v.getId() - indexOne;
					// Event coordinates are relative to the view, so adding its left and top edges
					// puts them in the same space as the saved bounds. For example, left 100,
					// right 300 and event x 250 give 350, which is beyond 300, so the touch counts
					// as a drag out.
					float x = event.getX() + buttonViews[i].getLeft();
					float y = event.getY() + buttonViews[i].getTop();
					if (x > touchRight || x < touchLeft || y > touchBottom || y < touchTop) {
						// Once set, this stays until UP or CANCEL; moving back inside does not
						// bring back the pressed image.
						dragState = 1;
						buttonViews[selectedIndex].setImageBitmap(buttonBitmaps[selectedIndex][normalImageIndex]);
					}
				}
				break;
				
				
			case MotionEvent.ACTION_UP:
				if (dragState == 1) {
					dragState = 0; // 通常
					buttonViews[selectedIndex].setImageBitmap(buttonBitmaps[selectedIndex][normalImageIndex]);
					break;
				}
				if (AdvRun.seEnabled) {
					GameDataManager.playSe("stse.ogg");
				}
				// 画面遷移
				Handler handler = new Handler();
				handler.postDelayed(new TitleMenuRunnable(this), 200);
				
				// 一時的に入力を無効化状態
				inputEnabled = false;
				break;
				
			case MotionEvent.ACTION_CANCEL:
				dragState = 0; // 通常
				// Restores the disabled image for a locked button 1 and the normal image for every
				// other button.
				buttonViews[selectedIndex].setImageBitmap(buttonBitmaps[selectedIndex][(selectedIndex == 1 && !prologueRead) ? disabledImageIndex : normalImageIndex]);
				break;
			}
		} else {
			// While input is disabled, touches are not consumed.
			return false;
		}
		return true;
	}
	
	
	/**
	 * 定期更新
	 */
	@Override
	public void run() {
		// ５分間隔でバナーを再読み込み
		handler.postDelayed(this, (5 * 60 * 1000) * 1);
		// クリアキャッシュ
		bannerWebView.clearCache(true);
		bannerWebView.loadUrl(bannerUrl);
	}
	
}
