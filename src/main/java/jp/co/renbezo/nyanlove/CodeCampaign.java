/*
 * Shows a form for entering a campaign code and hands the entered code to a CodeEntryTask.
 * onCreate builds the whole layout in code, scaling sizes by GameDataManager.screenScale, and
 * loads the stored uuid into the static savedUuid. onClick reads the field, shows progress dialog
 * 130001 and starts the task. onCreateDialog maps each dialog id to its message. openResultPage
 * opens the static resultUrl in WebViewer and closes this screen.
 */
package jp.co.renbezo.nyanlove;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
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

public class CodeCampaign extends OHActivity implements View.OnClickListener {

	/**
	 * Class-level fields set in onCreate; savedUuid is the stored "uuid" preference, or an empty
	 * string when none is stored.
	 */
	static SharedPreferences prefs;
	static String savedUuid;
	/**
	 * Read by openResultPage when it builds the intent for WebViewer.
	 */
	static String resultUrl;

	private final String backgroundImage = "stmbg011.jpg";

	private final int matchParent = ViewGroup.LayoutParams.FILL_PARENT;
	private final int wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT;

	private final float iconSize;
	private final float fieldHeightDp;

	private final String titleText = "プレゼント応募用特典コード入力";
	private final String descriptionText = "Twitterフォローキャンペーンで" + "GETした、\n" + "プレゼント応募用特典コードを入力してください。";

	private EditText codeField;
	private String enteredCode;


	/**
	 * Scale factor from GameDataManager.screenScale, read once at construction; every pixel and
	 * text size in onCreate is multiplied by it.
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
	 * When set, the next onPause finishes the activity; onPause clears it every time.
	 */
	private boolean finishPending = false;

	public CodeCampaign() {
		iconSize = 70.0f;
		fieldHeightDp = 105.0f;

		// The scale factor for every size below comes from GameDataManager.screenScale, not from the
		// display metrics.
		density = GameDataManager.screenScale;
	}

	// 結果ページを WebViewer で開き、この画面を閉じる
	static void openResultPage(CodeCampaign campaign) {
		// setFlags replaces any flags on the intent with CLEAR_TOP, and NEW_TASK and MULTIPLE_TASK
		// are then added on top.
		Intent intent = new Intent(campaign.getApplicationContext(), WebViewer.class);
		intent.putExtra("url", resultUrl);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		campaign.startActivity(intent);
		// The form closes right after the web page is started, so leaving the page does not return
		// to this form.
		campaign.finish();
	}

	@Override
	public void onClick(View v) {

		// The code is sent as typed; this method does not check it against the eight characters
		// named in the hint.
		enteredCode = codeField.getText().toString();
		showDialog(130001);

		CodeEntryTask task = new CodeEntryTask(this);
		// The task reads its parameters as a String array.
		task.execute(new String[] { enteredCode });
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// requestWindowFeature has to run before setContentView, which is called further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		float ratio = metrics.scaledDensity;

		// 単位をピクセルに直す
		fieldHeight = (int) (fieldHeightDp * density);

		// The text sizes are given in DIP units, so they are divided by scaledDensity to cancel
		// the system scaling. Example: screenScale 1.5 and scaledDensity 1.5 give a title size of 42.
		titleTextSize = 42.0f * density / ratio;
		labelTextSize = 38.0f * density / ratio;
		bodyTextSize = 34.0f * density / ratio;
		buttonTextSize = 28.0f * density / ratio;

		// Example: screenScale 2.0 gives a 210 px field height above and a 216 px side margin
		// here.
		sideWidthPx = (int) (sideWidthDp * density);

		prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		savedUuid = prefs.getString("uuid", "");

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
		// The content column is the screen width less the side margin, for example 1280 - 216 =
		// 1064 px. It is centred, so half the margin falls on each side.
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

		// The division runs first: a height of 720 px gives 720 / 7 = 102, times 4 = 408, not 411.
		nScreenH = nScreenH / 7 * 4;
		rlp = new RelativeLayout.LayoutParams(wrapContent, nScreenH);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);

		RelativeLayout inputBox = new RelativeLayout(appContext);
		layout.addView(inputBox, rlp);

		rlp = new RelativeLayout.LayoutParams(wrapContent, wrapContent);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		textView = new TextView(appContext);
		// Ids 2, 3 and 4 let sibling views refer to one another; the button is placed BELOW id 3,
		// the code field, so that id must stay 3.
		textView.setId(2);
		textView.setTextColor(textColor);
		textView.setText(descriptionText);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, bodyTextSize);
		textView.setGravity(Gravity.CENTER);
		inputBox.addView(textView, rlp);

		// 360 units scaled by screenScale, for example 720 px at 2.0.
		int fieldWidth = (int) (360 * density);

		rlp = new RelativeLayout.LayoutParams(fieldWidth, fieldHeight);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);

		codeField = new EditText(appContext);
		codeField.setId(3);
		codeField.setTextColor(textColor);
		codeField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, bodyTextSize);

		InputFilter[] filters = new InputFilter[1];
		// Input passes through CampaignAlphanumericFilter; the hint asks for eight half-width
		// alphanumeric characters.
		filters[0] = new CampaignAlphanumericFilter(this, (byte) 0);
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

		// The title button sits in its own layout at the bottom-left of the root, outside the
		// centred column.
		RelativeLayout completeLayout = new RelativeLayout(appContext);
		rootView.addView(completeLayout, rlp);

		Button closeButton = new Button(appContext);
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextSize);
		closeButton.setText("ﾀｲﾄﾙ");
		closeButton.setOnClickListener(new CampaignCloseListener(this));
		completeLayout.addView(closeButton);
	}

	/**
	 * Android creates the dialog for each id once and reuses it on later showDialog calls with
	 * that id. Id 130001 is the progress dialog and has no button; the other ids are result or
	 * error messages with an OK button. Ids not listed fall through to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 100:
			dialog = new CampaignResultDialog(this).show(this, "サーバーに接続できませんでした。", "OK", null, false);
			break;
		case 130001:
			dialog = new CampaignProgressDialog(this).show(this, "特典コード照会中...", null, null, false);
			break;
		case 130002:
			dialog = new CampaignResultDialog(this).show(this, "取得できました。", "OK", null, false);
			break;
		case 130003:
			dialog = new CampaignResultDialog(this).show(this, "既に取得済みです。", "OK", null, false);
			break;
		case 130004:
			dialog = new CampaignResultDialog(this).show(this, "取り消しました。", "OK", null, false);
			break;
		case 130005:
			dialog = new CampaignResultDialog(this).show(this, "正しいコードを入力して下さい。", "OK", null, false);
			break;
		case 130006:
			dialog = new CampaignResultDialog(this).show(this, "入力されたコードは期限切れです。", "OK", null, false);
			break;
		case 130007:
			dialog = new CampaignResultDialog(this).show(this, "ユーザ情報が取得できませんでした。", "OK", null, false);
			break;
		case 130008:
			dialog = new CampaignResultDialog(this).show(this, "ファイルが書き込めません。", "OK", null, false);
			break;
		case 130009:
			dialog = new CampaignResultDialog(this).show(this, "原因不明のエラーが出ました。", "OK", null, false);
			break;
		case 300000:
			dialog = new CampaignUnderConstructionDialog(this).show(this, "作成中", "OK", null, false);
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
