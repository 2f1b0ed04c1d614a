/*
 * Builds the start screen where the player either starts a new game after typing a family and
 * given name, or continues from save data, which opens the main scenario screen. onCreate lays out
 * a background, two name fields prefilled from shared preferences, and two image buttons. Each
 * button's pressed look is kept in the second half of the bitmap array. onTouch drives both
 * buttons: on release it checks the characters, matches the names against a comma-separated ban
 * list read from game data, warns about names longer than maxNameLength and asks for confirmation,
 * while onCreateDialog builds each message dialog by id. cancelFlag and the button bounds recorded
 * on ACTION_DOWN carry over between touch events, so dragging off a button cancels its release.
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
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

import jp.co.alnovio.common.GameDataManager;
import jp.co.alnovio.common.OHActivity;

/**
 * Registered as the touch listener of every choice button and as the focus listener of the first
 * one.
 */
public class NewGameActivity extends OHActivity implements  
	View.OnFocusChangeListener, View.OnTouchListener {
	
	/** トランジション重複禁止用フラグ */
	boolean transitioning = false; 
							
	/* キャンセルフラグ */
	private int cancelFlag; 	
	
	/* 読み込み済みのセーブデータ */
	private byte[] sessionData;
	
	/** 各種変数、定数宣言 */
	private final int noneValue = 0;
	private final int firstChoice = 1;
	private final int matchParent = LayoutParams.MATCH_PARENT; 	// 全親Viewに一致
	private final int wrapContent = LayoutParams.WRAP_CONTENT; 	// 表示領域のみ使用
	private final int noSelection = -1;
	
	// dp単位レイアウト設定値       									
	private final float inputWidthDp  = 210f;	// 氏名入力領域の幅
	private final float layoutWidthDp = 808f; 	// レイアウト領域の幅
	private final float inputHeightDp =  68f;	// 氏名入力領域の高さ      	
	private final float panelWidthDp  = 270f;	// 小窓領域値
	private final float sideMenuWidthDp = 108f; //左メニュー用
	private final float screenDpA = 650f, screenDpB = 410f;
	private final float gapDp = 7f, titleDp = 246f; //余白、タイトルの長さ
			
	private final int paddingDp = 12;  	 	// 文字列とボックスの余白, dp単位
	private final int paddingHalfDp = 6;	// 文字列とボックスの余白(下部)
		
	private final float initialAlpha = 0.0f; // 未選択時アルファ値	
	
	private final String 	backgroundImageName = "stmbg012.jpg"; // 背景データ
	
	/**
	 * Index k holds the normal image of button k and index k + buttonCount its pressed image, so
	 * with two buttons "stmbt101n.png" at index 2 is the pressed look of button 0.
	 */
	private final String[] 	buttonImageNames 	= { // ボタン用画像名 (前半は通常時、後半は押下時のもの)
			"stmbt101.png", "stmbt102.png", 
			"stmbt101n.png", "stmbt102n.png" 
	};

	
	private final int    	maxNameLength  	= 3;	// 名前最大文字数

	private final int    	productCode   	= 10100;
	
	/**
	 * 4 / 2 = 2. Every button array and loop is sized from this, so a new button needs both a
	 * normal and a pressed file name.
	 */
	private final int 		buttonCount = buttonImageNames.length / 2;	// 選択ボタン数
	
	/* 名前用表示部数 */
	private final int 		fieldCount = 2;


	/* 画面サイズ倍率 */
	private final float density = jp.co.alnovio.common.GameDataManager.screenScale;
	
	/* 使用禁止名 */
	private String[] bannedNames;
	
	/* 禁止語句数 */
	private int bannedCount;
	
	/* 表示部, 氏名入力用 */
	EditText[] nameFields = new EditText[fieldCount];
	
	/** 画面サイズ(縦,横) */
	private int 			screenWidth = 0, screenHeight = 0;
	
	/** 汎用変数 */
	private int 			selectedButton 	= 0;		// 現在選択中のボタン
	
	/** 各表示要素のサイズ(px) */
	private int inputWidth;
	private int panelWidth;
	private int inputHeight;
	private int paddingLeft;
	private int paddingBottom;
	/**
	 * Width taken from the screen width when sizing the title layout in onCreate.
	 */
	private int leftWidth;
	
	/** タッチ開始時のボタン領域 */
	private float buttonTop;
	private float buttonBottom;
	private float buttonLeft;
	private float buttonRight;
	
	/** エラー内容 */
	private String errorMessage;
	
	/** 画像等 */
	private Bitmap[] 		buttonBitmaps = new Bitmap[buttonCount * 2]; 	// ボタン画像
	/**
	 * The array index equals selectedButton and also the view id minus one, as set in onCreate.
	 */
	private ImageButton[]	choiceButtons = new ImageButton[buttonCount]; 	// 選択ボタン
		
	RelativeLayout rootLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// This call is placed before setContentView further down, because Android rejects window
		// feature requests once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The names land in static AdvRun fields, which prefill the name fields below and are
		// overwritten by onTouch just before the confirmation dialog.
		SharedPreferences prefs 
			= PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		
		// ユーザー名読み込み
		// 未保存の場合は既定の名前で処理
		AdvRun.playerFamilyName  
			= prefs.getString("fname", "志乃多");
		AdvRun.playerGivenName 
			= prefs.getString("cname", "ほのか");
	
		cancelFlag = 0; 	// キャンセルフラグ 0=false, 1=true
	
		// 画面サイズを取得
		Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Pixel sizes; the centre point derived from them is the origin for every absolute
		// position below, so the layout stays anchored to the middle of the screen.
		screenWidth  = disp.getWidth();
		screenHeight = disp.getHeight();
	
		// 座標計算用基準位置を設定
		final int positionX = screenWidth / 2;
		final int positionY = screenHeight / 2;
		
		/* 端末の解像度に左右されない文字サイズを算出 */
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		float scale = metrics.scaledDensity;
		// setTextSize with COMPLEX_UNIT_DIP multiplies by the display density. With font scale 1,
		// scaledDensity equals that density and cancels out, leaving 42 * density pixels.
		float titleTextSize = (42 * density) / scale;
		float inputTextSize = (34 * density) / scale;
		float backButtonTextSize = (28 * density) / scale;

		/* 各表示要素のサイズを設定 */
		inputWidth = (int) (inputWidthDp * density); // 氏名入力欄
		panelWidth = (int) (panelWidthDp * density); //タイトル用小窓幅
		inputHeight = (int) (inputHeightDp * density); // 氏名入力欄の高さ
		
		/* 各表示要素の座標を設定 */
		int inputX = (int) (positionX + 168 * density);
		// Example with density 2 on a 1280x720 screen: positionX 640 gives inputX 640 + 336 = 976,
		// and positionY 360 gives inputY 360 - 228 = 132.
		int inputY = (int) (positionY - 114 * density);
		// Places the second field one field height plus gapDp below the first; at density 1 with
		// inputY 100 this gives 68 + 100 + 7 = 175.
		int inputY2 = inputHeight + inputY + (int) (gapDp * density);
		
		int buttonX = (int) (positionX + 10 * density);
		int buttonY = (int) (positionY + 50 * density);
		
		/* 氏名入力欄の余白 */
		paddingLeft = (int) (paddingDp * density);
		// Half of paddingDp, so at density 2 the text sits 12 px above the bottom edge against 24
		// px at the sides.
		paddingBottom = (int) (paddingDp * density / 2);
		
		leftWidth = (int) (sideMenuWidthDp * density); // 左のメニューの幅

	    /* 背景表示領域View */
		rootLayout = new RelativeLayout(this.getApplicationContext());
		// Name fields and buttons are added straight to this layout with only top/left margins and
		// no alignment rules, so those margins act as absolute pixel positions.
		setContentView(rootLayout);
		
		LayoutParams params = null;
		params = new LayoutParams(matchParent, matchParent);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
		
        ImageView backgroundView = new ImageView(this.getApplicationContext());
		backgroundView.setScaleType(ScaleType.CENTER_CROP);
		
		rootLayout.addView(backgroundView, params);
		
		/* タイトル表示領域View（画面幅から左メニュー分を除く） */
		params = new LayoutParams(
        		((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth() - leftWidth, 
        		matchParent);		
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        final RelativeLayout nameplateLayout = new RelativeLayout(appContext);
		rootLayout.addView(nameplateLayout, params);		
	
		/* 文字列表示欄 */
		final TextView titleTextView;
		
		titleTextView = new TextView(appContext);
		
		titleTextView.setTextColor(Color.WHITE);			
		titleTextView.setText("プロローグ");
				
		/* 文字の大きさを設定 */
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);	
		// Added without layout params, so the title sits at the top-left of nameplateLayout.
		nameplateLayout.addView(titleTextView);
		
		/* テキスト入力欄 */
		LayoutParams[] nameParams = new LayoutParams[fieldCount];

		for (int i = 0; i < fieldCount; i++)
		{						
			nameFields[i] = new EditText(this.getApplicationContext());
			// Ids 1 and 2 reuse the button ids, but onTouch maps ids back to indices only for
			// button views.
			nameFields[i].setId(i + 1);
			
			/* 文字の大きさを設定 */
			nameFields[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, inputTextSize);
			
			/* 文字列と枠線を離す(px単位) */
			nameFields[i].setPadding(paddingLeft, 0, paddingLeft, paddingBottom);
			
			/* 入力欄特性を設定 */
			nameFields[i].setInputType(InputType.TYPE_CLASS_TEXT);

			/* サイズ、座標を設定 */
			nameParams[i] = new LayoutParams(inputWidth, inputHeight);
			// Index 0 is the family name and index 1 the given name; dialog 106005 and the saving
			// step in onTouch rely on this order.
			if (i == 0){
				
				/* 現在の名前を代入する */
				nameFields[i].setText(AdvRun.playerFamilyName);
				
				nameParams[i].setMargins(inputX, inputY, 0, 0);
			}
			else { // i = 1 
				nameFields[i].setText(AdvRun.playerGivenName);
				
				nameParams[i].setMargins(inputX, inputY2, 0, 0);				
			} 

			rootLayout.addView(nameFields[i], nameParams[i]);
		}		

		/* ボタン画像の読み込み用 */
		byte[][] selectionData = new byte[buttonCount*2][];

		logMessage("newgame", "st1");
		
	    /* 選択ボタン, 画像の読み込み */
		for (int i = 0; i < buttonCount * 2; i++) {

			logMessage("newgame", "st1:" + i);

			// A null result stops onCreate right after queuing the file-error dialog. Buttons,
			// focus, save data, background and the back button then stay unset, and onDestroy's
			// null checks allow for that.
			selectionData[i] = GameDataManager.readFile(buttonImageNames[i]);
			
			if (selectionData[i] == null) {
				logMessage("newgame", "st3");
				showDialog(106001);
				return;
			}
			
			buttonBitmaps[i] = BitmapFactory.decodeByteArray(selectionData[i], 0, selectionData[i].length);
		}

		logMessage("newgame", "st2");
		
		/* ボタンのサイズを取得 */
		int selectionButtonWidth = (int)(buttonBitmaps[0].getWidth() * density);
		// Every button takes the size of the first normal image scaled by density.
		int selectionButtonHeight = (int)(buttonBitmaps[0].getHeight() * density);
		
		/* 座標指定用 */
		RelativeLayout.LayoutParams[] selectionParams = 
			new RelativeLayout.LayoutParams[buttonCount];

		for (int j = 0; j < buttonCount; j++) {
			
			logMessage("newgame", "st2:" + j);
			
			// The y margin is buttonY + height * j, so with a 60 px image button 1 sits exactly 60
			// px below button 0, with no gap.
			selectionParams[j] = new LayoutParams(
					selectionButtonWidth, selectionButtonHeight);					
		
			/* ボタンを縦に並べる */
			selectionParams[j].setMargins(
					buttonX, 
					(int) ((buttonY + (selectionButtonHeight - 0 * density) * j)), 
					0, 
					0);
	
			/* ID, 属性, 画像を設定 */
			choiceButtons[j] = new ImageButton(this.getApplicationContext());
			// onTouch recovers the array index as getId() - 1.
			choiceButtons[j].setId(j + 1);
			choiceButtons[j].setVisibility(View.VISIBLE);
			choiceButtons[j].setImageBitmap(buttonBitmaps[j]);
			
			// 背景色を透明に設定
			choiceButtons[j].setBackgroundColor(Color.TRANSPARENT);
			
			/* listener */
			choiceButtons[j].setOnTouchListener(this);
	
			choiceButtons[j].setScaleType(ImageView.ScaleType.CENTER_CROP);
			rootLayout.addView(choiceButtons[j], selectionParams[j]);
		}
		logMessage("newgame", "st4");
		/* 最初のボタンにフォーカスを置き、キーボードを出さない */
		choiceButtons[0].setFocusableInTouchMode(true);
		// Holding focus on the first button keeps it off the name fields, so no keyboard appears
		// at start. onFocusChange also hides the keyboard whenever this button regains focus.
		choiceButtons[0].setOnFocusChangeListener(this);
		choiceButtons[0].requestFocus();

		// セーブデータの読み込み (失敗時は何もしない)
		try {
			// Any exception is ignored and sessionData stays null; onTouch reloads save data
			// itself on each event.
			sessionData = GameDataManager.loadData(false, 100);
		} catch (Exception e) {
		}
		
		/* 背景画像セット */
		if (!AdvRun.showPicture(backgroundView, backgroundImageName)) {
			// If the background cannot be shown, the file-error dialog appears and the back button
			// is never added.
			showDialog(106001);
			return;
		}

		/* 戻るボタン（左下） */
		params = new LayoutParams(
				wrapContent, wrapContent);			

        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
       	params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
     	
        RelativeLayout returnLayout = new RelativeLayout(appContext);
					
		rootLayout.addView(returnLayout, params);

		Button returnButton;
        
        returnButton = new Button(appContext);
        returnButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, backButtonTextSize);
        returnButton.setText("戻る");
		returnButton.setOnClickListener(new NewGameCloseListener(NewGameActivity.this));
    	returnLayout.addView(returnButton);

	}

	/**
	 * メインシナリオ画面に移行する
	 */
	final void openMainScreen(){

		// Set before startActivity so that it is already raised when the transition begins;
		// onPause clears it again.
		transitioning = true;
		Intent intent = new Intent(
				this.getApplicationContext(), 
				main.class);
			intent.putExtra("mode", 3);
		startActivity(intent);							
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		
		// Finishing removes this screen from the back stack once the main screen is started.
		this.finish();
	}
	
	/**
	 * 他画面（購入、ダウンロード）に移行する前の準備（トランジション重複禁止）
	 */
	static void prepareNewGame(NewGameActivity activity){
		// Only raises the flag; onPause lowers it again.
		activity.transitioning = true;
	}
	
	
	/* 名前に使える文字だけかを判定する */
	private static boolean isValidName (String name) {		

		// Each character is encoded to UTF-8 on its own and tested by its byte values; for example
		// "志乃多" passes, while "Ann" and "" fail.
		int charCount = name.length();
		
		// Replaced by each character's encoding inside the loop, so its initial size does not
		// matter.
		byte[] word = new byte[charCount + 1];
		boolean valid = false;
		
		// 空、ASCII、スペース、半角カナを含む名前は使用不可
		if (charCount != 0 ){
			valid = true;
			
			for (int counter = 0; counter < charCount; counter++)
			{
				try 
				{
					word = name.substring(counter, counter + 1).getBytes("UTF-8");
				}
				catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
				}
				// In UTF-8 only ASCII characters (letters, digits, space, symbols) start with a
				// byte below 128. One such character makes the whole name invalid, because valid is
				// never set back to true.
				if ((word[0] & 0xff) < 128)
				{
					valid = false;			
				}
				// ノーブレークスペース
				if ((word[0] & 0xff) == 194)
				{
					// Second and third bytes are read only after the lead byte matched a
					// multi-byte form, and such characters encode to at least that many bytes.
					if((word[1] & 0xff) == 160) {
						valid = false;
					}
				}						
				// 全角スペース
				if ((word[0] & 0xff) == 227)
				{
					if((word[1] & 0xff) == 128) {
						if((word[2] & 0xff) == 128) {
							valid = false;
						}
					}
				}
				
				// 半角カナ
				if((word[0] & 0xff) == 239) {
					if((word[1] & 0xff) == 189 &&
						(word[2] & 0xff) >= 161) {
						valid = false;
					} else
					if((word[1] & 0xff) == 190 &&
						(word[2] & 0xff) <= 159) {
						valid = false;						
					}
					
				}
			}
		}
		
		
		// Stays false for an empty name. Otherwise it is true only if no character tripped any
		// check.
		return valid;
	}
	
	/**
	 * ダイアログ設定
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		// showDialog calls this only the first time an id is used and caches the result; onTouch
		// calls removeDialog for ids whose text depends on current input, so they get rebuilt.
		switch(id)
		{
		case 106001:	
			// ファイルが読み込めない場合
			dialog = new NewGameFileErrorDialog(
					NewGameActivity.this,
					"ファイルが読み込めません。\n"
					+ "オプション画面より「ファイル管理⇒ゲームデータの更新」を行なって下さい。",
					"OK").show(NewGameActivity.this);
			break;

		case 106002:
			// 半角文字やスペースなどの場合の処理
			dialog = new NewGameInvalidNameDialog(this).show(
					this,
					"未入力及び半角文字とスペースは名前に使用できません", 
					"はい", null, false);
			break;

		case 106003:
			// 禁止名が入力された場合の処理
			dialog = new NewGameBannedNameDialog(this).show(
					this,
					"この名前は使用できません", 
					"はい", null, false);
			break;

		case 106004:
			dialog = new NewGameUnknownErrorDialog(this).show(
					this,
					"UnknownError", 
					errorMessage, 
					"OK", null, false);
			break;

		case 106005: // 3文字超えの確認用
		{
			String lengthString = "";
				
			// If both fields exceed the limit, the message reads "苗字は3文字まで、名前は3文字まで" followed by
			// the question line.
			if (nameFields[0].length() > maxNameLength) {
				lengthString += "苗字は" + maxNameLength + "文字まで";
			}
			if (nameFields[1].length() > maxNameLength) {
				if (lengthString.length() > 0) { lengthString += "、"; }
				lengthString += "名前は" + maxNameLength + "文字まで";
			}				
			
			dialog = new NewGameNameLengthDialog(
					this, 
					lengthString + "\nしか表示されませんがよろしいですか？",					
					"はい",
					"いいえ").show(this);
			break;
		}

		// Reads the names that onTouch stored into AdvRun just before showDialog(106006).
		case 106006:
			// 保存確認出力
			dialog = new NewGameNameConfirmDialog(this,
					"氏名は『"
					+ AdvRun.playerFamilyName + " " + AdvRun.playerGivenName
					+ "』 でよろしいですか？",
					"はい",
					"いいえ").show(this);
			break;

		case 106007: // データなし用
			dialog = new NewGameNoSaveDataDialog(this).show(
					this,
					"セーブデータが見つかりません。", 
					"OK", null, false);
			break;

		case 106101:
			dialog = new NewGamePurchaseDialog(
					this,
					"前編（￥525）の購入が必要となります。\n"
					+ "購入しますか？", 
					"はい",
					"いいえ").show(this, false);
			break;

		case 106102:
			dialog = new NewGameDownloadDialog(this,
				"ゲームを始めるには前編のダウンロードが必要となります。\n"
				+ "このままダウンロードを開始しますか？\n"
				+ "※注意※\n"
				+ "こちらのデータにつきましては、ボイスデータ量が大きいため\n"
				+ "ダウンロードが完了するまでに長時間かかる場合がございます。\n"
				+ "ご注意ください。",
				"はい", "いいえ").show(this, false);
			break;

		default:
			// Ids not listed here are handled by OHActivity.
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	@Override 
	public void onDestroy()
	{
		// 選択ボタンを解放
		for(int j = 0; j < buttonCount; j++)
		{
			// These null checks cover an onCreate that returned early, before the buttons existed.
			if (choiceButtons != null && choiceButtons[j] != null) {
				choiceButtons[j].setImageDrawable(null);
				choiceButtons[j].setOnTouchListener(null);
				choiceButtons[j].setOnFocusChangeListener(null);
				choiceButtons[j] = null;
			}
		}

		// 氏名入力欄を解放
		for (int i = 0; i < fieldCount; i++) {
			if (nameFields != null && nameFields[i] != null) {
				nameFields[i].setText(null);
				nameFields[i] = null;
			}
		}
		
		rootLayout.removeAllViews();
		
		super.onDestroy();
	}

	/**
	 * 選択フラグ処理
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// 選択時、キーボードを隠す
		if(hasFocus)
		{
			InputMethodManager imm = (InputMethodManager) 
				getSystemService(Context.INPUT_METHOD_SERVICE);
		
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // キーボードを隠す
		}
			
	}

	@Override
	public void onPause(){
		super.onPause();
		
		// Any pause that is not already a finish ends this activity, so returning to the screen
		// means a new onCreate.
		if (!isFinishing()) {
			finish();
		}
		
		transitioning = false; // フラグを解除
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		boolean handled = false;		
		byte[] saveBytes;
		
		// 該当ボタンを取得
		for(int k = 0; k < buttonCount; k++)
		{
			// Only the choice buttons use this listener, so one of them matches and sets the index
			// used below.
			if(v == choiceButtons[k])
			{
				selectedButton = k;
			}
		}
		
		if (selectedButton == 0) {

			/* 初期値設定 */
			saveBytes = new byte[893];
			// The new-game path builds a fresh buffer instead of reading storage; it goes through
			// the same readSaveData check below.
			saveBytes[0] = 1;
		} else
		{
			// Indices other than 0 and 1 do nothing and report the event as unhandled.
			if (selectedButton != 1) {
				return handled;
			}
			try {
				
				// This runs on every event of the continue button, including each ACTION_MOVE.
				saveBytes = GameDataManager.loadData(false, 100);
				
			} catch(Exception e){
				// A load failure shows the no-save-data dialog. A null result or rejected data,
				// handled below, returns without any dialog.
				showDialog(106007);
				return handled;
			}
			
			if (saveBytes == null || !AdvRun.readSaveData(saveBytes)) {
				return handled;
			}			
		}
		
		// readSaveData is run again here for both buttons, so on the load path it is applied
		// twice per touch event.
		if (AdvRun.readSaveData(saveBytes)) {	
			
			// Same value as selectedButton, since ids were set to index + 1.
			final int j = v.getId() - 1;
				
			switch(event.getAction())
			{
			// タッチした瞬間
			case MotionEvent.ACTION_DOWN:
				//選択ボタン色変更
				choiceButtons[selectedButton].setImageBitmap(buttonBitmaps[selectedButton + 2]);

				// Stored in parent coordinates so that ACTION_MOVE can test whether the finger
				// left the button.
				buttonTop = choiceButtons[j].getTop();
				buttonBottom = choiceButtons[j].getBottom();
				buttonLeft = choiceButtons[j].getLeft();
				buttonRight = choiceButtons[j].getRight();
				break;

			// 離した瞬間
			case MotionEvent.ACTION_UP:
				
				// Discarding the cached dialogs makes the next showDialog rebuild them with the
				// current names.
				removeDialog(106005);
				removeDialog(106006);
							
				// キャンセルフラグ用処理
				if(cancelFlag == 1) 
				{ 
					// A drag that left the button turns this release into a no-op and re-arms the
					// next touch.
					cancelFlag = 0; // キャンセルフラグを解除
					return handled; 
				}
				
				/* 選択ボタン色を戻す */
				choiceButtons[selectedButton].
					setImageBitmap(buttonBitmaps[selectedButton]);

				if (selectedButton == 1)
				{
					// The continue button opens the main screen without any name checks.
					openMainScreen();
					return true;
				}

				// 不正文字チェック
				for (int i = 0; i < nameFields.length; i++)
				{
					// The first invalid field stops processing and shows dialog 106002; neither
					// field is changed.
					if (isValidName(
							nameFields[i].getText().toString()) == false) {
						showDialog(106002);
						return handled;
					}
				}
					
				/* 禁止語句読み込み */
				bannedCount = 0;
								
				/* 区切り文字の位置 */
				int[] checkpoint = new int[999];
				
				try
				{								
					// The ban list is read again on every release of the new-game button.
					byte[] nameBanFile = GameDataManager.readFile("nameban.txt");
					
					if (nameBanFile != null) {
							
						String txtSequence = new String(nameBanFile, "UTF-8");
						
						//禁止文字列が何個あるかを確認する
						checkpoint[bannedCount] = -1;
						// checkpoint[0] = -1 makes the first word start at index 0, because each
						// word runs from the previous checkpoint + 1 to its own.
						bannedCount = 1;
						int PreviousWord = 0;							
						int Comma;
													
						for(int CommaCheck = 0; CommaCheck < txtSequence.length(); 
								CommaCheck = Comma + 1)
						{
							// Trace for "ab,cd": the comma at 2 stores checkpoint[1] = 2, then no
							// further comma stores checkpoint[2] = 5, giving bannedCount 3. A
							// trailing comma as in "ab," ends the loop without adding an empty
							// word.
							Comma = txtSequence.indexOf(",", CommaCheck);
							// 最後の語はカンマがなくても末尾までとする
							if(Comma == -1) Comma = txtSequence.length();
							checkpoint[bannedCount] = Comma;
							
							if(Comma != 0 && Comma == PreviousWord) 
							{ 
								Comma = txtSequence.length();
							}
							else
							{
								bannedCount += 1;
							}
							
							PreviousWord = Comma;
						}
						
						//禁止文字列を全てbannedNamesに記録する
						bannedNames = new String[bannedCount];
						// Slot 0 holds "", but empty names are rejected by isValidName before they
						// get here, so it never matches.
						bannedNames[0] = "";							
						for(int CommaCheck = 1; CommaCheck < bannedCount; CommaCheck += 1)
						{	
							bannedNames[CommaCheck] = 
								txtSequence.substring(
										(checkpoint[CommaCheck-1] + 1), checkpoint[CommaCheck]);
						}
					} else {
						// Processing continues; bannedNames keeps any list from an earlier
						// release, or stays null so the checks below are skipped.
						showDialog(106001);
					}
					
				}
				catch(Exception e)
				{
					// The exception text becomes the message of dialog 106004.
					errorMessage = e.toString();
					
					showDialog(106004);
				}
					
				// 各禁止語句を名前で検索処理、アラート
				if (bannedNames != null) {
					
					boolean alert = false; // アラートフラグ
					
					/* 禁止単語を検索（単語で一致) */
					for (int i = 0; i < bannedCount; i++)
					{
						for (int j2 = 0; j2 < nameFields.length; j2++)
						{
							// Whole-name equality only: a ban on "ab" rejects the name "ab" but
							// not "abc".
							if (bannedNames[i].equals(
									nameFields[j2].getText().toString())) 
							{
								// Every field that matches is cleared before the single warning
								// dialog appears.
								nameFields[j2].setText(""); // 名前をクリア
								
								alert = true; // アラートフラグ
							}
						}
					}
					
					if (alert) {															
						showDialog(106003);
						return handled;
					}
					
					// 入力文字制限
					if (nameFields[0].length() > maxNameLength 
							|| nameFields[1].length() > maxNameLength) 					
					{
						// Names are not stored on this branch; the length dialog only lists the
						// fields that exceed maxNameLength.
						showDialog(106005);
					}
					// 問題なければ保存確認処理を行う
					else if(selectedButton == 0)
					{	
						
						// Stored before showDialog so that dialog 106006 can read them.
						AdvRun.playerFamilyName = nameFields[0].getText().toString();
						AdvRun.playerGivenName  = nameFields[1].getText().toString();
						
						showDialog(106006);
					}
				}
				break;
				
				// 移動している場合に処理
			case MotionEvent.ACTION_MOVE:

				// タッチ位置を親座標に変換
				final float dx = event.getX() 
					+ choiceButtons[j].getLeft();
				
				// Event coordinates are relative to the button, so adding its left and top
				// converts them to the parent coordinates recorded on ACTION_DOWN.
				final float dy = event.getY() 
						+ choiceButtons[j].getTop();
				
				/* ボタン領域の外に出たらキャンセル扱いにする */
				if (dx > buttonRight
						|| dx < buttonLeft
						|| dy > buttonBottom
						|| dy < buttonTop)
				{
					/* キャンセルフラグ */
					cancelFlag = 1;
								
					/* ボタン色を戻す */
					choiceButtons[selectedButton].
					setImageBitmap(buttonBitmaps[selectedButton]);
				}
				break;

			default:
				break;
			}
			
			// Reached only when readSaveData accepted the bytes, including early breaks from the
			// switch.
			handled = true;
		}
		
		return handled;
	}
}
