/*
 * Builds a character selection screen entirely in code: a full-screen background, a title area, a
 * horizontal row of five character portraits with a note under it, and a bottom-left close button.
 * For each character, onCreate picks one of two image variants from unlock checks in
 * GameDataManager, then decodes a normal and a dim bitmap. Touches on a portrait go to an
 * ImageTouchListener, and onCreateDialog builds the error, confirm, not-purchased and download
 * dialogs for ids 110001 to 110004. onDestroy recycles the bitmaps, and onPause finishes the
 * screen only when requestFinishOnPause asked for it.
 */
package jp.co.renbezo.nyanlove;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.alnovio.common.GameDataManager;
import jp.co.alnovio.common.OHActivity;

public class ImagesIndex extends OHActivity {

	private final int stateShown = 1;
	private final int stateSelected = 2;
	private final int stateLocked = 3;	

	//--- レイアウト定義 ここから
	private final String backgroundImageName = "stmbg011.jpg";

	private final int matchParent = LayoutParams.FILL_PARENT;
	private final int wrapContent = LayoutParams.WRAP_CONTENT;

	private final float iconSmallSize = 70;
	private final float iconLargeSize = 105;

	private final String titleText = "キャラクター選択";

	private final int colorWhite = Color.WHITE;
	private final int colorNote = Color.rgb(0x66, 0x42, 0x1F);

	/**
	 * Read once when the activity is constructed; each size below multiplies a fixed unit value by
	 * this factor.
	 */
	private final float densityScale = GameDataManager.screenScale;

	//-- ここまで
	
	boolean finishOnPause = false;

	// Asks onPause to finish this screen once the story has been started from it.
	static void requestFinishOnPause(ImagesIndex activity) {
		activity.finishOnPause = true;
	}
	int startState;
	int selectedIndex;
	
	//--- サイズ・座標定義 ここから
	private final float cellHeightSmall = 72;
	private int panelWidth;
	private int sidebarWidth;
	private final float sidebarWidthDp = 108;
	
	private final float cellHeightMedium = 144;
	private int portraitWidth;
	private final float portraitWidthDp = 224;
	private int panelHeight;
	private final float panelHeightDp = 340;
	private int portraitHeight;
	private final float portraitHeightDp = 532;
	private int thumbRowWidth;
	private final float cellWidthDp = 152;
	private final float thumbRowWidthDp = 230;
	//-- ここまで
	
	private float titleTextSize;
	private float mediumTextSize;
	private float buttonTextSize;
	private float noteTextSize;
	
	private RelativeLayout rootLayout;
	
	private final String[] characterNames = {"村主拓馬", "夏目航平", "冨士本祥吾", "河原匡祐", "西條鳴海"}; 
	private final int characterCount = characterNames.length;	
	private final String thumbImageFormat = "stmcs%02d%d.png";
	private final String thumbImageDimFormat = "stmcs%02d%dn.png";
	
	private final int modeNormal = 1;
	private final int modeAlt = 2;
	private final int modeDefault = modeNormal;
	private final int modeNone = 0;
	private final int modeInvalid = -1;	
	
	private int unlockState;
	private int[] unlockFlags = new int[characterCount];

	ImageView[] characterImages = new ImageView[characterCount];
	private RelativeLayout[] characterCells = new RelativeLayout[characterCount];
	
	Bitmap[] characterBitmaps = new Bitmap[characterCount];
	Bitmap[] characterBitmapsDim = new Bitmap[characterCount];

	private final String idFormat = "%d01";
	private final int purchaseCodeA = 10900;
	private final int purchaseCodeB = 10800;
	private final int[] unlockCodes = {10100, 10200, 10300, 10400, 10500};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to run before setContentView, which is why the content view is
		// set only after it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		

		startState = 1;
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);		
		float fontScale = dm.scaledDensity;
		// The result is applied with COMPLEX_UNIT_DIP, so dividing by scaledDensity cancels the
		// platform's own scaling; for example, with both scales at 2.0 the title size stays at 42.
		titleTextSize = 42f * densityScale / fontScale;
		mediumTextSize = 38f * densityScale / fontScale;
		buttonTextSize = 28f * densityScale / fontScale;
		noteTextSize = 22f * densityScale / fontScale;
		
		// The scaled sizes are truncated to whole pixels; with a factor of 1.5, portraitWidth is
		// (int)(224 * 1.5) = 336.
		panelWidth = (int)(iconLargeSize * densityScale);
		sidebarWidth = (int)(sidebarWidthDp * densityScale);
		portraitWidth = (int)(portraitWidthDp * densityScale);
		portraitHeight = (int)(portraitHeightDp * densityScale);
		thumbRowWidth = (int)(thumbRowWidthDp * densityScale);
		
		rootLayout = new RelativeLayout(appContext);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(matchParent, matchParent);
		rootLayout.setLayoutParams(lp);			
		setContentView(rootLayout);
		
		final ImageView bgImage = new ImageView(appContext);		
		lp = new RelativeLayout.LayoutParams(matchParent, matchParent);
		rootLayout.addView(bgImage, lp);
		
		bgImage.setScaleType(ImageView.ScaleType.CENTER_CROP);			
		AdvRun.showPicture(bgImage, backgroundImageName);
		
		//-- タイトル背景
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The title area is the display width minus the sidebar width, centred, so the title
		// TextView sits at the top left of that narrower area.
		int displayWidth = wm.getDefaultDisplay().getWidth();

		RelativeLayout.LayoutParams titleAreaParams = new RelativeLayout.LayoutParams(displayWidth - sidebarWidth, matchParent);
		titleAreaParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout titleFill = new RelativeLayout(appContext);
		rootLayout.addView(titleFill, titleAreaParams);				
		
		//-- タイトル文字列
		TextView title = new TextView(appContext);
		title.setTextColor(colorWhite);			
		title.setText(titleText);			
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
		titleFill.addView(title);
			
		//-- サムネイル左右連結
		RelativeLayout.LayoutParams rowParams = newLayoutParams(wrapContent, wrapContent);
		rowParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout thumbs = new RelativeLayout(appContext);
		rootLayout.addView(thumbs, rowParams);
	
		// 購入状態、プレイ回数の確認
		unlockState = GameDataManager.checkUnlocked(purchaseCodeA);
		
		// サムネイル画像の読み込み
		
		byte[][] thumbImages = new byte[characterCount][];
		// After decoding, each byte array is released; the layout param arrays only keep
		// per-character params while the row is being built.
		byte[][] thumbImagesDim = new byte[characterCount][];	
		RelativeLayout.LayoutParams[] portraitParams = new RelativeLayout.LayoutParams[characterCount];
		RelativeLayout.LayoutParams[] cellParams = new RelativeLayout.LayoutParams[characterCount];
		
		for (int i = 0; i < characterCount; i++) {	
			// A character shows the alternate variant (2) when its own unlock code reports a value
			// of 0 or more, or when the shared purchase check stored in unlockState does;
			// otherwise it shows variant 1.
			int mode = modeDefault;

			// プレイ回数での解放確認
			if (GameDataManager.checkUnlocked(unlockCodes[i]) >= 0) {
				mode = modeAlt;
			}
			if (unlockState >= 0) {
				mode = modeAlt;
			}

			// Character numbers start at 1 and are padded to two digits; index 0 in mode 2 gives
			// "stmcs012.png" and the dim file "stmcs012n.png".
			thumbImages[i] = GameDataManager.readFile(String.format(thumbImageFormat, (i + 1), mode));
			thumbImagesDim[i] = GameDataManager.readFile(String.format(thumbImageDimFormat, (i + 1), mode));
			
			// If either file is missing, the error dialog is shown and onCreate returns. Later
			// cells, the note and the close button are then never built, and bitmaps decoded so
			// far stay in the arrays for onDestroy.
			if (thumbImages[i] == null || thumbImagesDim[i] == null) {
				showDialog(110001);
				return;	
			}
			
			characterBitmaps[i] = BitmapFactory.decodeByteArray(thumbImages[i], 0, thumbImages[i].length);
			characterBitmapsDim[i] = BitmapFactory.decodeByteArray(thumbImagesDim[i], 0, thumbImagesDim[i].length);
			
			// Clearing the raw bytes right after decoding frees them while the loop goes on.
			thumbImagesDim[i] = null;
			thumbImages[i] = null;
			
			characterImages[i] = new ImageView(appContext);						
			characterImages[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
			characterImages[i].setImageBitmap(characterBitmaps[i]);
			
			portraitParams[i] = newLayoutParams(portraitWidth, portraitHeight); 
			portraitParams[i].addRule(RelativeLayout.CENTER_IN_PARENT);
			characterCells[i] = new RelativeLayout(appContext);
			// Cell ids run from 1 to 5, so a cell's id is its index plus one; the RIGHT_OF and
			// BELOW rules below depend on this numbering.
			characterCells[i].setId(i + 1);
			characterCells[i].addView(characterImages[i], portraitParams[i]);
			characterCells[i].setOnTouchListener(new ImageTouchListener(this));
			cellParams[i] = newLayoutParams(thumbRowWidth, wrapContent);
			
			// Each cell after the first is placed to the right of the id equal to its index, which
			// is the previous cell; index 2 (id 3) goes right of id 2.
			if (i != 0) {			
				cellParams[i].addRule(RelativeLayout.RIGHT_OF, i);
			}
			thumbs.addView(characterCells[i], cellParams[i]);
		}
	
		rowParams = newLayoutParams(wrapContent, wrapContent); 
		// Both rules refer to id 5, the last cell, so the note sits under the row and lines up
		// with its right edge.
		rowParams.addRule(RelativeLayout.BELOW, characterCount);
		rowParams.addRule(RelativeLayout.ALIGN_RIGHT, 5);
		rowParams.setMargins(0, (int) (18.0 * densityScale), 0, 0);
		RelativeLayout noteFill = new RelativeLayout(appContext);		
		thumbs.addView(noteFill, rowParams);
		
		TextView note = new TextView(appContext);
		note.setTextColor(colorNote);			
		note.setText("※各キャラクターのストーリーは「ショップ」よりご購入いただけます。");			
		note.setTextSize(TypedValue.COMPLEX_UNIT_DIP, noteTextSize);			
		noteFill.addView(note);
				
		// The close button is placed at the bottom left of the root layout, outside the portrait
		// row.
		RelativeLayout.LayoutParams buttonAreaParams = new RelativeLayout.LayoutParams(wrapContent, wrapContent);
		buttonAreaParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		buttonAreaParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		RelativeLayout closeButtonFill = new RelativeLayout(appContext);		
		rootLayout.addView(closeButtonFill, buttonAreaParams);
		
		Button closeButton = new Button(appContext);		
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextSize);			
		closeButton.setText("ﾀｲﾄﾙ");	
		closeButton.setOnClickListener(new ImagesCloseListener(this));
		
		closeButtonFill.addView(closeButton);
	}

	private static RelativeLayout.LayoutParams newLayoutParams(int width, int height) {
		return new RelativeLayout.LayoutParams(width, height);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		String message;
		// Ids 110001 to 110004 get their own dialogs, and any other id falls through to the
		// superclass.
		switch(id) {
			case 110001:
				message = "ファイルが読み込めません。\nオプション画面より「ファイル管理⇒ゲームデータの更新」を行なって下さい。";
				return new ImagesFileErrorDialog(this, message, "OK").show(this);		
								
			case 110002:
				// selectedIndex must already hold a character index from 0 to 4 when this id or
				// 110004 is shown, or the name lookup throws.
				message = characterNames[selectedIndex] + "-本編-を始めます。よろしいですか？";
				return new ImagesStartStoryDialog(this, message, "はい", "いいえ").show(this);
				
			case 110003:
				message = "こちらの話は未購入です。\n購入はタイトルのショップから行えます";
				return new ImagesNotPurchasedDialog(this).show(this, message, "はい", null, false);
				
			case 110004:
				message = characterNames[selectedIndex] + "の話はダウンロードされていません。\nダウンロードしますか？\n※注意※\nこちらのデータにつきましては、ボイスデータ量が大きいため\nダウンロードが完了するまでに長時間かかる場合がございます。\nご注意ください。";
				return new ImagesDownloadDialog(this, message, "はい", "いいえ").show(this);				
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	public void onDestroy() {
		// Every slot is null-checked, because onCreate may have stopped early and left later cells
		// unfilled. Each image's drawable is cleared so the view does not keep drawing a recycled
		// bitmap.
		for (int i = 0; i < characterCount; i++) {
			if(characterBitmaps != null && characterBitmaps[i] != null) {
				characterBitmaps[i].recycle();	
				characterBitmaps[i] = null;
			}			
			if(characterBitmapsDim != null && characterBitmapsDim[i] != null) {
				characterBitmapsDim[i].recycle();	
				characterBitmapsDim[i] = null;
			}			
			if(characterImages != null && characterImages[i] != null) {
				characterImages[i].setImageDrawable(null);
				characterImages[i] = null;		
			}				
		}
		characterBitmapsDim = null;
		characterBitmaps = null;
		characterImages = null;
		super.onDestroy();
	}	 
		
	@Override
	public void onPause() {
		super.onPause();
		// The flag is reset on every pause, so a request affects only the next pause, and
		// isFinishing avoids calling finish twice.
		if (finishOnPause && !isFinishing()) {
			finish();
		}
		finishOnPause = false;
	}	
}
