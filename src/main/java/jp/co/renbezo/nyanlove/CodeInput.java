/*
 * Shows a form for entering a bonus code and hands the entered code to an ItemDownloadTask.
 * onCreate builds the layout in code, with every size scaled by GameDataManager.screenScale.
 * onClick reads the field, shows progress dialog 130001 and starts the task, and onCreateDialog
 * maps dialog ids to their messages. findRewardId is a static lookup from a code to a reward id in
 * GameDataManager.albums.
 */
package jp.co.renbezo.nyanlove;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.alnovio.common.GameDataManager;
import jp.co.alnovio.common.OHActivity;

public class CodeInput extends OHActivity implements View.OnClickListener {

	private final String backgroundImage = "stmbg011.jpg";

	private final int matchParent = ViewGroup.LayoutParams.FILL_PARENT;
	private final int wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT;

	private final float iconSize;
	private final float fieldHeightDp;

	private final String titleText = "特典コード入力";
	private final String descriptionText = "特典コードを入力して、限定ボイスを手に入れよう！";

	private EditText codeField;
	private String enteredCode;

	/**
	 * Read from GameDataManager.screenScale once, at construction; a later change to screenScale
	 * does not affect this screen.
	 */
	private final float density;

	private final float labelHeightDp = 72.0f;
	private final float sideWidthDp = 108.0f;

	private int sideWidthPx = 0;
	private int fieldHeight;

	private float titleTextSize;
	private float labelTextSize;
	private float bodyTextSize;
	private float buttonTextSize;

	private final int whiteColor = Color.WHITE;
	private final int textColor = 0xFF66421F;

	/**
	 * When set, the next onPause finishes the activity; every pause clears it.
	 */
	private boolean finishPending = false;

	public CodeInput() {
		iconSize = 70.0f;
		fieldHeightDp = 105.0f;

		density = GameDataManager.screenScale;
	}

	// コードに対応する特典IDを探す。見つからなければ0
	static int findRewardId(String code) {
		// Scans only albums[0][0], [0][1], [1][0] and [1][1], row by row, and returns the id of
		// the first entry whose name equals code. A null code throws NullPointerException. A
		// reward whose id is 0 cannot be told apart from no match.
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				if (code.equals(GameDataManager.albums[i][j].name)) {
					return GameDataManager.albums[i][j].id;
				}
			}
		}
		return 0;
	}

	@Override
	public void onClick(View v) {

		// The typed text is sent unchanged; this method does not check its length against the
		// eight characters named in the hint.
		enteredCode = codeField.getText().toString();
		showDialog(130001);

		ItemDownloadTask task = new ItemDownloadTask(this);
		// The task reads its parameters as a String array.
		task.execute(new String[] { enteredCode });
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Has to come before setContentView, which is called below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Text sizes are divided by scaledDensity to cancel the system's text scaling: screenScale
		// 2.0 with scaledDensity 2.0 gives a body size of 34.
		float ratio = metrics.scaledDensity;

		// 単位をピクセルに直す
		fieldHeight = (int) (fieldHeightDp * density);

		titleTextSize = 42.0f * density / ratio;
		labelTextSize = 38.0f * density / ratio;
		bodyTextSize = 34.0f * density / ratio;
		buttonTextSize = 28.0f * density / ratio;

		// Example: screenScale 1.5 gives a 162 px side margin here and a 157 px field height above
		// (105 * 1.5 = 157.5, truncated).
		sideWidthPx = (int) (sideWidthDp * density);

		RelativeLayout rootView = new RelativeLayout(appContext);
		rootView.setLayoutParams(new RelativeLayout.LayoutParams(
				matchParent, matchParent));
		setContentView(rootView);

		ImageView imageView = new ImageView(appContext);
		rootView.addView(imageView, new RelativeLayout.LayoutParams(
				matchParent, matchParent));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		AdvRun.showPicture(imageView, backgroundImage);

		int nScreenW = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		// The centred column leaves sideWidthPx of width free, split between the two sides.
		nScreenW -= sideWidthPx;

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(nScreenW, matchParent);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);

		RelativeLayout layout = new RelativeLayout(appContext);
		rootView.addView(layout, rlp);

		TextView textView;

		textView = new TextView(appContext);
		textView.setTextColor(whiteColor);
		textView.setText(titleText);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
		layout.addView(textView);

		int nScreenH = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getHeight();

		// Dividing before multiplying truncates: a height of 1080 px gives 1080 / 7 = 154, times 4
		// = 616 px.
		nScreenH = nScreenH / 7 * 4;
		rlp = new RelativeLayout.LayoutParams(wrapContent, nScreenH);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);

		RelativeLayout inputBox = new RelativeLayout(appContext);
		layout.addView(inputBox, rlp);

		rlp = new RelativeLayout.LayoutParams(wrapContent, wrapContent);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		textView = new TextView(appContext);
		textView.setId(2);
		textView.setTextColor(textColor);
		textView.setText(descriptionText);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, bodyTextSize);
		inputBox.addView(textView, rlp);

		int fieldWidth = (int) (360 * density);

		rlp = new RelativeLayout.LayoutParams(fieldWidth, fieldHeight);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);

		codeField = new EditText(appContext);
		// The send button is laid out with BELOW 3, so this id must stay 3.
		codeField.setId(3);
		codeField.setTextColor(textColor);
		codeField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, bodyTextSize);

		InputFilter[] filters = new InputFilter[1];
		// Each edit to the field passes through CodeInputAlphanumericFilter before it reaches the
		// text.
		filters[0] = new CodeInputAlphanumericFilter(this, (byte) 0);
		codeField.setFilters(filters);
		codeField.setHint("8桁の半角英数字");

		inputBox.addView(codeField, rlp);

		rlp = new RelativeLayout.LayoutParams(wrapContent, wrapContent);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlp.addRule(RelativeLayout.BELOW, 3);

		Button button = new Button(appContext);
		button.setId(4);
		button.setTextColor(textColor);
		button.setText("コードを送信する");
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, bodyTextSize);
		button.setOnClickListener(this);
		inputBox.addView(button, rlp);

		rlp = new RelativeLayout.LayoutParams(wrapContent, wrapContent);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		// Holds the title button at the bottom-left of the root, outside the centred column.
		RelativeLayout completeLayout = new RelativeLayout(appContext);
		rootView.addView(completeLayout, rlp);

		Button closeButton = new Button(appContext);
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextSize);
		closeButton.setText("ﾀｲﾄﾙ");
		closeButton.setOnClickListener(new CodeInputCloseListener(this));
		completeLayout.addView(closeButton);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Android creates each id's dialog once and reuses it. Id 130001 is the progress dialog
		// and has no button; ids not listed are passed to super.
		Dialog dialog = null;

		switch (id) {
		case 100:
			dialog = new CodeInputResultDialog(this).show(this, "サーバーに接続できませんでした。", "OK", null, false);
			break;
		case 130001:
			dialog = new CodeInputProgressDialog(this).show(this, "特典コード照会中...", null, null, false);
			break;
		case 130002:
			dialog = new CodeInputResultDialog(this).show(this, "取得できました。", "OK", null, false);
			break;
		case 130003:
			dialog = new CodeInputResultDialog(this).show(this, "既に取得済みです。", "OK", null, false);
			break;
		case 130004:
			dialog = new CodeInputResultDialog(this).show(this, "取り消しました。", "OK", null, false);
			break;
		case 130005:
			dialog = new CodeInputResultDialog(this).show(this, "正しいコードを入力して下さい。", "OK", null, false);
			break;
		case 130006:
			dialog = new CodeInputResultDialog(this).show(this, "入力されたコードは期限切れです。", "OK", null, false);
			break;
		case 130007:
			dialog = new CodeInputResultDialog(this).show(this, "ユーザ情報が取得できませんでした。", "OK", null, false);
			break;
		case 130008:
			dialog = new CodeInputResultDialog(this).show(this, "ファイルが書き込めません。", "OK", null, false);
			break;
		case 130009:
			dialog = new CodeInputResultDialog(this).show(this, "原因不明のエラーが出ました。", "OK", null, false);
			break;
		case 300000:
			dialog = new CodeInputUnderConstructionDialog(this).show(this, "作成中", "OK", null, false);
			break;
		}

		if (dialog != null)
			return dialog;
		else
			return super.onCreateDialog(id);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The isFinishing check keeps finish from being called again while the activity is already
		// closing.
		if (finishPending && !isFinishing()) {
			finish();
		}
		finishPending = false;
	}
}
