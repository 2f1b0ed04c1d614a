/*
 * Runs a shop screen that steps through seven story products: five single characters, a
 * four-character set and an all-character set. Every per-product array is indexed alike, and a
 * two-page ViewFlipper is reused for all products: each swipe or edge tap moves currentIndex and
 * refills the page now showing. Each product's state comes from GameDataManager.playById, and the
 * two set products' states are then derived from the single stories. That state picks each
 * button's label and whether it can be clicked. Prices come from shared preferences or from the
 * static prices array that onProgressChanged saves to them.
 */
package jp.co.renbezo.nyanlove;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import jp.co.alnovio.common.GameDataManager;
import jp.co.alnovio.common.OHActivity;

/**
 * 購入画面
 */
public class PurchaseChar extends OHActivity implements View.OnTouchListener {

	/** スワイプ判定用の左右端px */
	private float edgeLeftPx, edgeRightPx;

	// 画面设定
	// タイトル
	private float titleTextSize;
	// 名前
	float nameTextSize;
	// 説明
	float descTextSize;
	// その他個別デザイン用
	float infoTextSize;
	// 小さいサイズ
	float smallTextSize;
	// 各サイズ（px）
	int buyButtonHeightPx, buyButtonWidthPx, pictureWidthPx, pictureHeightPx, pageWidthPx,
			nameWidthPx;

	/**
	 * Subtracted from the display width to size the title bar in onCreate.
	 */
	private int buttonWidthPx;

	private final float buyButtonWidthDp = 350;

	private final float buyButtonHeightDp = 100;

	private final float pictureWidthDp = 360;

	private final float pictureHeightDp = 450;

	private final float pageWidthDp = 900;

	private final float buttonWidthDp = 108;

	private final float nameWidthDp = 450;

	/**
	 * Scaled by densityScale in onCreate (200 at a scale of 1.5 gives 300 px); a touch that goes
	 * down and up at or left of it counts as "previous".
	 */
	private final float edgeLeftDp = 200;

	/**
	 * A touch that goes down and up at or right of the scaled value counts as "next".
	 */
	private final float edgeRightDp = 1080;

	// 色
	private final int colorWhite = Color.WHITE;
	private final int colorBlueGray = 0xFF66421F;
	private final int colorGray = 0xFF66421F;
	private final int colorDark = 0xFF202020;

	/** 表示用 フィリパー */
	private ViewFlipper flipper;
	/** フリッパーのページ数 */
	private final int slotCount = 2;

	/**
	 * Parallel to imageIds, characterNames and storyDescriptions: index 5 is the four-character
	 * set and index 6 the all-character set.
	 */
	private final int[] productIds = { 10100, 10200, 10300, 10400, 10500, 10800, 10900 };

	/**
	 * Formatted into portraitFormat, so 1 gives "stmpc0100.png" and 10 gives "stmpc1000.png".
	 */
	private final int[] imageIds = { 1, 2, 3, 4, 5, 10, 20 };

	private final String shopLabel = "ショップ";

	private final String backgroundImageName = "stmbg013.jpg";

	private final String portraitFormat = "stmpc%02d00.png";

	/** キャラクターの名前 */
	final String[] characterNames = {
			"村主拓馬-本編-",
			"夏目航平-本編-",
			"冨士本祥吾-本編-",
			"河原匡祐-本編-",
			"西條鳴海-本編-", "残り4キャラセット",
			"全キャラセット", };

	/**
	 * Index of the all-character set in every parallel array.
	 */
	private final int allCharIndex = 6;

	/**
	 * Index of the four-character set, and also the number of single stories, so loops bounded by
	 * it visit indices 0 to 4 only.
	 */
	private final int lastStoryIndex = 5;

	/** キャラクターの数 */
	private final int characterCount = characterNames.length;

	/** 各ページの表示 */
	private PurchaseItemView[] pages = new PurchaseItemView[characterCount];
	/** 各キャラクターに対する説明 */
	final String[] storyDescriptions = {
			"黒猫によって、夜の間だけ猫になってしまう\n呪いをかけられた主人公・志乃多ほのか。\nその呪いを解く方法はただひとつ。\n――本当に好きな人とキスをすること\n突然のことに、戸惑い夜道を彷徨っていると\n働いている花屋の店長の村主拓馬に出会う。\n　普段優しい村主が、猫の時の自分に見せる\nどこか寂しい顔。そして、村主が隠すある秘密\nとは……。",
			"黒猫によって、夜の間だけ猫になってしまう\n呪いをかけられた主人公・志乃多ほのか。\nその呪いを解く方法はただひとつ。\n――本当に好きな人とキスをすること\n突然のことに、戸惑い夜道を彷徨っていると\n幼馴染みの夏目航平に助けてもらう。\n　自分の前では、ぶっきらぼうな航平が猫に\n対してデレデレな姿をみて驚くが、そこで語ら\nれる航平の本当に想いに、ほのかの心も揺れ動\nいていく……。",
			"黒猫によって、夜の間だけ猫になってしまう\n呪いをかけられた主人公・志乃多ほのか。\nその呪いを解く方法はただひとつ。\n――本当に好きな人とキスをすること\n突然のことに、戸惑い夜道を彷徨っていると\n通りがかった主婦に保護され、そこで、店によ\nく立ち寄る、警察官の冨士本祥吾に出会う。\n　当初、寡黙で堅物という印象の冨士本であっ\nたが、実は不器用で心優しい人柄であることを\n知る。そんな、彼に次第に心惹かれていく……。",
			"黒猫によって、夜の間だけ猫になってしまう\n呪いをかけられた主人公・志乃多ほのか。\nその呪いを解く方法はただひとつ。\n――本当に好きな人とキスをすること\n突然のことに、戸惑い夜道を彷徨っていると\n繁華街に迷い込んでしまう。そして、そこで\n苦手にしていたホストの河原匡祐に出会う。\n　いつも店では意地悪な言動が多い彼が、\n実は真面目で優しい一面もあることを知り、\nほのかは好意を抱き始める……。",
			"黒猫によって、夜の間だけ猫になってしまう\n呪いをかけられた主人公・志乃多ほのか。\nその呪いを解く方法はただひとつ。\n――本当に好きな人とキスをすること\n突然のことに、戸惑い夜道を彷徨っていると\n店の常連である華道家の西條鳴海に出会う。\n　店の時と変わらず、どこか不思議な雰囲気を\n纏った西條であった献身的な世話に、不思議と\n猫の姿になると彼の家に通うことに。そんな折\nある事件が起きる……。",
			"黒猫によって、夜の間だけ猫になってしまう\n呪いをかけられた主人公・志乃多ほのか。\nその呪いを解く方法はただひとつ。\n\n――本当に好きな人とキスをすること\n\n※1キャラクター購入済みの方のみご利用いた\nだけるお得なセットです。2キャラクター以上\n購入済みの方は、ご利用いただけません。",
			"黒猫によって、夜の間だけ猫になってしまう\n呪いをかけられた主人公・志乃多ほのか。\nその呪いを解く方法はただひとつ。\n\n――本当に好きな人とキスをすること\n\n※全キャラクター＜村主、夏目、冨士本、河原、\n西條＞のストーリーがお楽しみいただける、お\n得なセットです。", };

	/**
	 * Looked up by purchase state plus one, so states -1 to 4 map to indices 0 to 5. Indices 0, 5
	 * and 4 are replaced with the single, four-set and all-set prices respectively.
	 */
	private String[] priceLabels = { "購入", "購入済み", "購入済み", "購入できません", "購入", "購入" };

	/**
	 * Once true, refreshButton stops reading prices from preferences; set there or in
	 * onProgressChanged.
	 */
	private boolean pricesLoaded = false;

	/**
	 * Compared against state plus one in refreshButton, so only state -1 falls at or below it.
	 */
	private final int stateIdle = 0;

	private final int stateOwned = 2;

	private final int stateDownloaded = 3;

	private final int stateLocked = 4;

	/** 購入ボタン */
	Button[] buyButtons = new Button[slotCount];
	/** 画像 */
	ImageView[] pictures = new ImageView[slotCount];
	/** 文字 */
	TextView[] nameViews = new TextView[slotCount];
	TextView[] descViews = new TextView[slotCount];

	/** 購入状態 */
	int[] purchaseStates = new int[characterCount];

	/** 各キャラクターのイメージ */
	private byte[][] imageBytes = new byte[characterCount][];
	Bitmap[] bitmaps = new Bitmap[characterCount];
	/**
	 * Kept in step with currentIndex on every flip.
	 */
	int currentProductId = productIds[0];

	/** タッチx */
	private float touchDownX, touchDownY;

	// 場面切り替えアニメ
	private Animation inLeftAnim, outRightAnim, inRightAnim, outLeftAnim;

	// /////////////////////////////////////////////////////////////////////
	// 購入系UI
	PurchaseButtonListener buyButtonListener;

	/**
	 * Read when the activity object is built, before onCreate runs.
	 */
	private final float densityScale = GameDataManager.screenScale;

	private ImageView backgroundView;

	/**
	 * Filled outside this class in the same order as priceKeys; read only in onProgressChanged.
	 */
	public static String[] prices = null;

	/**
	 * Each key is stored in preferences as "price-" plus the key.
	 */
	public static final String[] priceKeys = { "nyanlove_story_takuma",
			"nyanlove_story_four", "nyanlove_story_all" };

	/** 現在のキャラクターインデックス */
	int currentIndex = 0;

	/**
	 * While true, onPause and onRestart no longer finish the activity.
	 */
	boolean leaving = false;

	/**
	 * Which of the two flipper pages is showing; flips between 0 and 1 on every page change.
	 */
	private int selectedSlot = 0;

	/** 購入確認ダイアログ */
	private static final int DIALOG_PURCHASE = 107001;
	/** ダウンロード確認ダイアログ */
	private static final int DIALOG_FULL_PRODUCT_DOWNLOAD = 107005;
	/** 後編購入不可ダイアログ */
	private static final int DIALOG_SEQUEL_LOCKED = 107006;

	/**
	 * Builds the whole layout in code: background, centred title, the flipper with its two pages,
	 * and a back button at the bottom left.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// タイトル無し
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must come before setContentView below, as Android rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// アニメの呼び入れ
		inLeftAnim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.in_from_left);
		inRightAnim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.in_from_right);
		outLeftAnim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.out_to_left);
		outRightAnim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.out_to_right);

		// 画面サイズを取得
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		display.getWidth();
		display.getHeight();

		// ディスプレイ領域情報を取得
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// テキストのスケールを取得
		float textScale = metrics.scaledDensity;

		// DPを取得
		buyButtonWidthPx = (int) (buyButtonWidthDp * densityScale);
		buyButtonHeightPx = (int) (buyButtonHeightDp * densityScale);
		pictureWidthPx = (int) (pictureWidthDp * densityScale);
		pictureHeightPx = (int) (pictureHeightDp * densityScale);
		pageWidthPx = (int) (pageWidthDp * densityScale);
		buttonWidthPx = (int) (buttonWidthDp * densityScale);
		nameWidthPx = (int) (nameWidthDp * densityScale);

		// テキスト設定
		titleTextSize = 42 * densityScale / textScale;
		// Sizes are applied as DIP values: 38 at densityScale 2 and scaledDensity 2 gives 38.
		nameTextSize = 38 * densityScale / textScale;
		descTextSize = 34 * densityScale / textScale;
		infoTextSize = 28 * densityScale / textScale;
		smallTextSize = 22 * densityScale / textScale;

		edgeLeftPx = edgeLeftDp * densityScale;
		edgeRightPx = edgeRightDp * densityScale;

		// If a portrait file cannot be read, that product's bitmap entry stays null.
		for (int i = 0; i < characterCount; i++) {
			imageBytes[i] = GameDataManager.readFile(String.format(
					portraitFormat, imageIds[i]));
			if (imageBytes[i] != null) {
				bitmaps[i] = BitmapFactory.decodeByteArray(
						imageBytes[i], 0, imageBytes[i].length);
			}
		}

		buyButtonListener = new PurchaseButtonListener(this);

		RelativeLayout mainLayout = new RelativeLayout(getApplicationContext());
		setContentView(mainLayout);

		// /////////////////////////////////////////////////////////////////////
		// 背景の描写
		backgroundView = new ImageView(getApplicationContext());
		AdvRun.showPicture(backgroundView, backgroundImageName);
		backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mainLayout.addView(backgroundView, makeLayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// Title width is the display width minus the scaled button width, centred horizontally.
		RelativeLayout.LayoutParams titleParams = makeLayoutParams(
				display.getWidth() - buttonWidthPx, LayoutParams.FILL_PARENT);

		// タイトルバー
		RelativeLayout actionBar;
		TextView actionText;

		titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		actionBar = new RelativeLayout(getApplicationContext());
		// タイトルが追加
		mainLayout.addView(actionBar, titleParams);
		// タイトルを追加
		actionText = new TextView(getApplicationContext());
		actionText.setText(shopLabel);
		actionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
		actionText.setTextColor(colorWhite);
		actionBar.addView(actionText);

		// 表示用 フィリパー
		flipper = new ViewFlipper(getApplicationContext());
		flipper.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// タッチ
		flipper.setOnTouchListener(this);

		// Added after the background and title so it is drawn above them and receives touches for
		// onTouch.
		mainLayout.addView(flipper);

		int i;

		// Only two page views are created; pages beyond index 1 stay null, and the two views are
		// refilled with whichever product is current.
		for (i = 0; i < slotCount; ++i) {
			pages[i] = new PurchaseItemView(this,
					getApplicationContext(), i);
			flipper.addView(pages[i]);
		}

		// キャンセル
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT); // 左
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); // 下

		RelativeLayout cancelButtonBar = new RelativeLayout(appContext);
		// Added last, so the back button sits above the flipper and stays tappable.
		mainLayout.addView(cancelButtonBar, buttonParams);

		Button cancelButton = new Button(appContext);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, infoTextSize);
		cancelButton.setText("戻る");
		cancelButton.setOnClickListener(new PurchaseBackClickListener(this));
		cancelButtonBar.addView(cancelButton);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * タッチ動作
	 * 
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View,
	 *      android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		float touchUpX;
		float touchUpY;
		int flip = 0;

		switch (event.getAction()) {
		// 触った瞬間
		case MotionEvent.ACTION_DOWN:
			touchDownX = event.getX();
			touchDownY = event.getY();
			break;

		// 離した瞬間
		case MotionEvent.ACTION_UP:
			touchUpX = event.getX();
			touchUpY = event.getY();

			// 左端のタップ、または右へのスワイプで前へ
			if (touchDownX <= edgeLeftPx && touchUpX <= edgeLeftPx) {
				flip = 1;
			} else if (touchDownX >= edgeRightPx && touchUpX >= edgeRightPx) {
				flip = 2;
			} else if (touchDownX + 10 < touchUpX) {
				flip = 1;
			}
			// 左へのスワイプで次へ
			else if (touchDownX - 10 > touchUpX) {
				flip = 2;
			}

			// The slot is toggled before refreshing, so selectedSlot names the page the flipper is
			// about to show; with two pages, showPrevious and showNext both land on the other one.
			if (flip != 0) {
				if (selectedSlot == 0) {
					++selectedSlot;
				} else {
					--selectedSlot;
				}
			}

			if (flip == 1) {
				flipper.setInAnimation(inLeftAnim);
				flipper.setOutAnimation(outRightAnim);

				flipper.showPrevious();

				// Wraps from the first product to the last (0 becomes 6).
				if (currentIndex == 0) {
					currentIndex = characterCount - 1;
				} else {
					--currentIndex;
				}

				refreshButton(buyButtons[selectedSlot], currentIndex);
			} else if (flip == 2) {
				flipper.setInAnimation(inRightAnim);
				flipper.setOutAnimation(outLeftAnim);

				flipper.showNext();

				// 最後まで進んだら先頭に戻る
				if (currentIndex == characterCount - 1) {
					currentIndex = 0;
				} else {
					++currentIndex;
				}

				refreshButton(buyButtons[selectedSlot], currentIndex);
			} else {
				break;
			}

			// Fills the newly shown page with the current product's picture, name and description.
			if (flip > 0) {
				currentProductId = productIds[currentIndex];
				pictures[selectedSlot].setImageBitmap(bitmaps[currentIndex]);
				nameViews[selectedSlot].setText(characterNames[currentIndex]);
				descViews[selectedSlot].setText(storyDescriptions[currentIndex]);
			}

			break;

		default:
			break;
		}

		// Consuming every event, ACTION_DOWN included, is what makes Android deliver the later
		// ACTION_UP to this listener.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		jp.co.alnovio.common.PurchaseTask.startCheck();
	}

	/**
	 * ボタンを刷新
	 * 
	 * @param button
	 */
	void refreshButton(Button button, int index) {

		// Prices are read only if the single-story price is stored; the other two prices are
		// optional.
		if (pricesLoaded == false) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			String price = prefs.getString("price-" + priceKeys[0], null);
			if (price != null) {
				// A stored price of 360 gives "購入（360）".
				priceLabels[0] = "購入（" + price + "）";

				price = prefs.getString("price-" + priceKeys[1], null);
				if (price != null) {
					priceLabels[lastStoryIndex] = "購入（" + price + "）";
				}

				price = prefs.getString("price-" + priceKeys[2], null);
				if (price != null) {
					priceLabels[4] = "購入（" + price + "）";
				}

				pricesLoaded = true;
			}
		}

		// 購入状態の更新
		updatePurchaseStates();

		// ボタンの設定
		button.setText(priceLabels[purchaseStates[index] + 1]);
		// States -1, 3 and 4 leave the button clickable; states 0, 1 and 2 disable it.
		if (purchaseStates[index] + 1 <= stateIdle
				|| purchaseStates[index] + 1 > stateDownloaded) {
			button.setClickable(true);
		} else {
			button.setClickable(false);
		}
	}

	/**
	 * パラメータを設定
	 * 
	 * @param width
	 * @param height
	 * 
	 * @return
	 */
	static RelativeLayout.LayoutParams makeLayoutParams(int width, int height) {
		return new RelativeLayout.LayoutParams(width, height);
	}

	/**
	 * アクティビティの終了 且つ ゲーム起動する
	 */
	final void returnToMain() {
		leaving = true;
		// Starts main in mode 2 with CLEAR_TOP unless the referenced activity is a TitleActivity;
		// the activity finishes either way.
		if (lastMainActivityRef.get() == null
				|| !(lastMainActivityRef.get() instanceof TitleActivity)) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			Intent mainIntent = new Intent(getApplicationContext(),
					main.class);
			mainIntent.putExtra("mode", 2);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainIntent);
		}
		finish();
	}

	/** 各商品の購入状態を取得し、セット商品の状態を決める */
	private void updatePurchaseStates() {
		int i;
		for (i = 0; i < characterCount; i++) {
			purchaseStates[i] = GameDataManager.playById(productIds[i], true);
		}

		// An all-set state of 0 or 1 marks the five singles and the four-set as state 2.
		if (purchaseStates[allCharIndex] >= 0
				&& purchaseStates[allCharIndex] < stateOwned) {
			for (i = 0; i < lastStoryIndex + 1; i++) {
				purchaseStates[i] = stateOwned;
			}
		} else if (purchaseStates[lastStoryIndex] >= 0
				&& purchaseStates[lastStoryIndex] < stateOwned) {
			for (i = 0; i < lastStoryIndex; i++) {
				purchaseStates[i] = (purchaseStates[i] >= 0 ? purchaseStates[i] : stateOwned);
			}
			purchaseStates[allCharIndex] = stateOwned;
		} else {
			// Counts singles whose state is 0 or 1. With one single at 0 and four at -1, the count
			// is 1, so the all-set becomes 2 (not clickable) and the four-set becomes 4
			// (clickable).
			int numberOfMissingItems = 0;
			for (i = 0; i < lastStoryIndex; i++) {
				if (purchaseStates[i] >= 0 && purchaseStates[i] < stateOwned) {
					++numberOfMissingItems;
				}
			}

			purchaseStates[allCharIndex] = (numberOfMissingItems == 0) ? stateDownloaded
					: stateOwned;
			purchaseStates[lastStoryIndex] = (numberOfMissingItems == 1) ? stateLocked
					: stateOwned;
		}
	}

	/**
	 * Returns true when it has started a download flow or shown the download dialog, so the caller
	 * must not also leave the screen.
	 */
	final boolean showDownloadPromptIfNeeded() {
		int numberPurchased = 0;
		// Scans the five single stories. The first one for which checkUnlocked returns 0 triggers the
		// download flow and ends the scan; positive values are counted as purchased and negative
		// ones are skipped.
		for (int i = 0; i < lastStoryIndex; i++) {
			if (GameDataManager.checkUnlocked(productIds[i]) != 0) {
				if (GameDataManager.checkUnlocked(productIds[i]) > 0) {
					++numberPurchased;
				}
				continue;
			}

			updateDownloadComplete(1, true);
			tryShowDownloadDialog(7);
			return true;
		}

		// A four-set result of 0 prompts only when at most one single story counted as purchased.
		if (GameDataManager.checkUnlocked(productIds[lastStoryIndex]) == 0) {
			if (numberPurchased <= 1) {
				showDialog(DIALOG_FULL_PRODUCT_DOWNLOAD);
				return true;
			}
		} else if (GameDataManager.checkUnlocked(productIds[allCharIndex]) == 0 && numberPurchased == 0) {
			showDialog(DIALOG_FULL_PRODUCT_DOWNLOAD);
			return true;
		}
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Back leaves the screen only when no download prompt was shown.
			if (!showDownloadPromptIfNeeded()) {
				returnToMain();
			}
		}
		// Other keys go on to normal handling.
		return event.getKeyCode() != KeyEvent.KEYCODE_BACK && super.dispatchKeyEvent(event);
	}

	public final void showPurchaseConfirm() {
			// showDialog creates the dialog through onCreateDialog the first time this id is
			// shown.
			showDialog(DIALOG_PURCHASE);
	}

	/** 購入画面の表示中にonPauseで閉じないようにする */
	final void showPurchaseResult() {
		leaving = true;
	}

	@Override
	protected final void onDownloadSelected(int id) {
		if (id > 0) {
			Intent intent = new Intent(getApplicationContext(), main.class);
			intent.putExtra("mode", 1);
			startActivity(intent);
			finish();
		} else {
			returnToMain();
		}
	}

	/** 通知コードに応じた処理 */
	@Override
	public final void onProgressChanged(int code) {
		int i;
		switch (code) {
		case 200:
		case 30000:
		case 30001:
			if (prices != null) {
				// prices follows priceKeys order: single, four-set, all-set, so prices[1] goes to
				// label 5 and prices[2] to label 4.
				priceLabels[0] = "購入（" + prices[0] + "）";
				priceLabels[lastStoryIndex] = "購入（" + prices[1] + "）";
				priceLabels[4] = "購入（" + prices[2] + "）";

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = prefs.edit();
				for (i = 0; i < priceKeys.length; ++i) {
					editor.putString("price-" + priceKeys[i], prices[i]);
				}
				
				// commit writes synchronously, so refreshButton can read these prices from
				// preferences later.
				editor.commit();

				pricesLoaded = true;
			}

			refreshButton(buyButtons[selectedSlot], currentIndex);
			break;
		case 40000:
			Intent in = new Intent(getApplicationContext(), end.class);
			in.putExtra("mode", 1);
			startActivity(in);
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Refreshes the visible button, then closes the shop whenever it loses the foreground and
		// is not already leaving or finishing.
		refreshButton(buyButtons[selectedSlot], currentIndex);

		if (leaving == false && isFinishing() == false) {
			finish();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();

		// Returning to this activity after it was stopped without leaving reports RESULT_OK and
		// closes it.
		if (leaving == false) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_PURCHASE:
				dialog = new PurchaseConfirmDialog(
						this,
						"購入しますか？",
						"はい", "いいえ")
				.show(this, false);
	
				break;
			case DIALOG_FULL_PRODUCT_DOWNLOAD:
				dialog = new PurchaseDownloadDialog(
						this,
						"購入したシナリオのダウンロードを行いますか？\n※注意※\nこちらのデータにつきましては、ボイスデータ量が大きいため\nダウンロードが完了するまでに長時間かかる場合がございます。\nご注意ください。",
						"はい", "いいえ")
				.show(this, true);
				break;
			case DIALOG_SEQUEL_LOCKED:
				dialog = new PurchaseSequelLockedDialog(this).show(this,
						"後編は前編をご購入後、購入可能となります。",
						"はい",
						null, false);
				break;
			// Any other id falls back to the superclass's dialogs.
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
