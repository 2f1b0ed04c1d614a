/*
 * Builds a full-screen menu whose title and vertical list of text choices are picked by the static
 * selectedMode, over a cropped background image, with a back button in the bottom-left corner.
 * After layout, onCreate posts a TextLinkSetupRunnable to run 200 ms later. navigate turns a
 * destination code into either starting another activity or showing a dialog, and onCreateDialog
 * builds those dialogs by id. The pendingFinish flag, set when navigate leaves for the game or
 * save list, makes onPause finish this activity. selectedMode must be set to 1 or 2 before the
 * activity is created.
 */
package jp.co.renbezo.nyanlove;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import jp.co.alnovio.common.GameDataManager;
import jp.co.alnovio.common.OHActivity;

public class TextLinkIndex extends OHActivity {

	TextView[] choiceViews;
	private RelativeLayout rootLayout;
	private float scale;
	private int choiceHeight;
	private float titleTextSize;
	private float choiceTextSize;
	private float buttonTextSize;
	private int sideMargin;
	private boolean pendingFinish = false;
	/**
	 * Used as selectedMode - 1 to index tabTitles and choiceLabels, so only 1 (story) and 2
	 * (purchase) work; any other value throws ArrayIndexOutOfBoundsException in onCreate.
	 */
	public static int selectedMode;
	private final int startDelayMillis = 200;
	private final String backgroundImage = "stmbg011.jpg";
	private final int matchParent = LayoutParams.MATCH_PARENT;
	private final int wrapContent = LayoutParams.WRAP_CONTENT;
	private final float smallSizeDp = 70;
	private final float largeSizeDp = 105;
	private final String[] tabTitles = { "本編", "購入" };
	private final int tabCount = tabTitles.length;
	/**
	 * Rows are filled in onCreate, one label array per tab, in the same order as tabTitles.
	 */
	private final String[][] choiceLabels = new String[tabCount][];
	private int itemCount = 0;
	private final int noSelection = -1;
	private final int stateIdle = 0;
	private final int purchaseCode = 10001;
	private final int purchaseAltCode = 10002;
	private final int imagesCode = 20001;
	private final int mainCode = 20002;
	private final int saveDataCode = 20003;

	/**
	 * Only index 0 is used in this class, to draw choices in their normal state.
	 */
	final int[] choiceColors = new int[] { 0xff66421f, 0xffff667f, 0xff666666 };
	private final float sideMarginDp = 108;
	private final float lowSizeDp = 72;

	/**
	 * コンストラクタ
	 */
	public TextLinkIndex() {
		// The scale is read once at construction, so every size derived in onCreate uses the value
		// GameDataManager held at that moment.
		scale = GameDataManager.screenScale;
		sideMargin = 0;
	}

	private static LayoutParams makeLayoutParams(int width, int height) {
		return new LayoutParams(width, height);
	}

	/**
	 * メイン処理
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		choiceLabels[0] = new String[] { "はじめから", "前回の続きから", "ロード" };
		choiceLabels[1] = new String[] { "ストーリー購入", "アイテム購入" };
		// For example, mode 1 gives three choices and mode 2 gives two; the choiceViews array is
		// sized to match.
		itemCount = choiceLabels[selectedMode - 1].length;
		choiceViews = new TextView[itemCount];

		// 解像度取得
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float scaleDensity = metrics.scaledDensity;
		int i;

		// choiceの大きさ
		choiceHeight = (int) (largeSizeDp * scale);
		// サイズ計算
		titleTextSize = (largeSizeDp * 0.4f * scale) / scaleDensity;
		choiceTextSize = (38.0f * scale) / scaleDensity;
		buttonTextSize = (28.0f * scale) / scaleDensity;
		sideMargin = (int) (sideMarginDp * scale);

		rootLayout = new RelativeLayout(appContext);
		rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(matchParent,
				matchParent));
		setContentView(rootLayout);

		ImageView bgView = new ImageView(appContext);
		rootLayout.addView(bgView, new RelativeLayout.LayoutParams(matchParent,
				matchParent));
		bgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		AdvRun.showPicture(bgView, backgroundImage);
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// The content panel is the display width minus sideMargin, centred, so a 720 px display at
		// scale 1 gives 612 px with 54 px on each side.
		RelativeLayout.LayoutParams contentParams = makeLayoutParams(
				display.getWidth() - sideMargin, matchParent);
		contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout contentPanel = new RelativeLayout(appContext);
		rootLayout.addView(contentPanel, contentParams);
		{
			TextView tv = new TextView(appContext);
			tv.setTextColor(Color.WHITE);
			tv.setText(tabTitles[selectedMode - 1]);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
			contentPanel.addView(tv);
		}
		{
			RelativeLayout.LayoutParams choiceBarParams = makeLayoutParams(wrapContent,
					wrapContent);
			choiceBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			LayoutParams[] layoutParams = new LayoutParams[itemCount];
			// 選択肢の生成
			{
				RelativeLayout choiceBar = new RelativeLayout(appContext);
				contentPanel.addView(choiceBar, choiceBarParams);
				for (i = 0; i < itemCount; i++) {
					choiceViews[i] = new TextView(appContext);
					// Ids start at 1 so that the BELOW rule on view i can point at id i, which
					// belongs to the previous view, stacking the choices top to bottom.
					choiceViews[i].setId(i + 1);
					choiceViews[i].setTextColor(choiceColors[0]);
					choiceViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP,
							choiceTextSize);
					choiceViews[i].setText(choiceLabels[selectedMode - 1][i]);
					choiceViews[i].setGravity(Gravity.CENTER);
					layoutParams[i] = makeLayoutParams(wrapContent, choiceHeight);
					layoutParams[i].addRule(RelativeLayout.CENTER_HORIZONTAL);
					if (i != 0) {
						layoutParams[i].addRule(RelativeLayout.BELOW, i);
					}
					choiceBar.addView(choiceViews[i], layoutParams[i]);
				}
					RelativeLayout.LayoutParams buttonAreaParams = new RelativeLayout.LayoutParams(
							wrapContent, wrapContent);
					buttonAreaParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					buttonAreaParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					RelativeLayout buttonArea = new RelativeLayout(appContext);
					// One back button at the bottom left, after the choices.
					rootLayout.addView(buttonArea, buttonAreaParams);
					{
						Button backButton = new Button(appContext);
						backButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextSize);
						backButton.setText("戻る");
						backButton.setOnClickListener(new TextLinkCloseListener(this));
						buttonArea.addView(backButton);
					}
			}
		}
		// TextLinkSetupRunnableの遅延実行
		Handler delayHandler = new Handler();
		// The handler is bound to the thread running onCreate, so the setup runnable runs there
		// after the layout has been added.
		delayHandler.postDelayed(new TextLinkSetupRunnable(this),
				startDelayMillis);
	}

	/**
	 * Returns the started intent, or null when only a dialog was shown or the code leads nowhere,
	 * as purchaseAltCode and unmatched codes do.
	 */
	final Intent navigate(int destinationCode) {
		Intent intent = null;
		switch (destinationCode) {
		case purchaseCode:
			intent = new Intent(getApplicationContext(), PurchaseChar.class);
			startActivity(intent);
			break;
		case purchaseAltCode:
			break;
		case imagesCode:
			intent = new Intent(getApplicationContext(), ImagesIndex.class);
			startActivity(intent);
			this.finish();
			break;
		case mainCode:
			byte[] saveData;
			try {
				// A thrown exception is treated as "no save": the second choice gets its normal
				// colour back and dialog 105001 is shown. A null result or a failed readSaveData
				// shows 105002 instead.
				saveData = GameDataManager.loadData(false, 0);
			} catch (Exception e) {
				// ここに来るのは セーブデータがない場合
				choiceViews[1].setTextColor(choiceColors[0]);
				showDialog(105001);
				break;
			}
			if (saveData == null || !AdvRun.readSaveData(saveData)) {
				// ここに来るのは セーブデータが壊れてる場合
				showDialog(105002);
				break;
			}

			// Set before leaving so that onPause still finishes this screen even if finish below
			// has not yet taken effect.
			pendingFinish = true;
			intent = new Intent(getApplicationContext(), main.class);
			intent.putExtra("mode", 3);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
			this.finish();
			break;
		case saveDataCode: // セーブデータ
			// The mode is set before listing saves, so SaveDataManager sees it whenever it is
			// started below.
			SaveDataManager.mode = 2;
			SaveSlotInfo[] saves = GameDataManager.listSaveData();
			// A single save in slot 0 counts as no selectable save and shows the same dialog as an
			// empty list; any other non-empty list opens SaveDataManager.
			if (saves.length > 0) {
				if (saves.length == 1) { // プレイ中セーブだったら選択不能
					if (saves[0].slot == 0) {
						// ダイアログ表示
						choiceViews[2].setTextColor(choiceColors[0]);
						showDialog(105001);
						break;
					}
				}
				// 通常セーブ
				pendingFinish = true;
				startActivity(new Intent(getApplicationContext(),
						SaveDataManager.class));
				this.finish();
			} else {
				// セーブデータなし
				// ダイアログ表示
				choiceViews[2].setTextColor(choiceColors[0]);
				showDialog(105001);
			}
			break;
		}
		return intent;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Ids 105001, 105002 and 300000 each get a dialog with one OK button; any other id goes to
		// the superclass.
		switch (id) {
		case 105001:
			// ダイアログ生成
			dialog = (new TextLinkNoSaveDialog(this)).show(this, "セーブデータが" + "見つかりません。",
					"OK", null, false);
			break;
		case 105002:
			// ダイアログ生成
			dialog = (new TextLinkBrokenSaveDialog(this)).show(this, "セーブデータが" + "壊れています。",
					"OK", null, false);
			break;
		case 300000:
			// ダイアログ生成
			dialog = (new TextLinkUnderConstructionDialog(this)).show(this, "作成中",
					"OK", null, false);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * サスペンドからアクティビティ復帰
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Restores the normal colour on the choices when the screen comes back into view; outside
		// mode 1 the loop stops after the second choice.
		if (choiceViews != null)
			for (int i = 0; i < choiceViews.length; i++) {
				choiceViews[i].setTextColor(choiceColors[0]);
				if (i == 1 && selectedMode != 1) {
					return;
				}
			}
	}

	/**
	 * アクティビティの解放
	 */
	@Override
	public void onDestroy() {
		int i;
		// Releases the choice views and the layout tree before the superclass teardown; rootLayout
		// must still be set here, since it is dereferenced without a null check.
		for (i = 0; i < tabCount; i++) {
			if (choiceViews != null && choiceViews[i] != null) {
				choiceViews[i].setText(null);
				choiceViews[i] = null;
			}
			choiceViews = null;
		}
		rootLayout.removeAllViews();
		rootLayout = null;

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The flag is cleared on every pause, so only the first pause after navigate sets it
		// triggers this finish.
		if (pendingFinish && !isFinishing()) {
			finish();
		}
		pendingFinish = false;
	}
}
