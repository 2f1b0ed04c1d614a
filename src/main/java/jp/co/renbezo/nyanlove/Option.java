/*
 * Shows the game's option screen and applies each choice at once. onCreate turns the current
 * AdvRun settings into one selected index per radio group. It then builds the groups, their row
 * labels and a row of bottom buttons whose availability depends on AdvRun.mode and AdvRun.chapter.
 * onCheckedChanged writes each change back to AdvRun and to the default SharedPreferences. The
 * bottom buttons, the Back key and the menu all end in finish, and whether resultSet was set first
 * decides in onPause which sounds stop and whether AdvRun.mode is reset.
 */
package jp.co.renbezo.nyanlove;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.alnovio.common.FileAdmin;
import jp.co.alnovio.common.GameDataManager;
import jp.co.alnovio.common.OHActivity;

public class Option extends OHActivity implements RadioGroup.OnCheckedChangeListener {

	private final int fillParent = LayoutParams.FILL_PARENT;
	private final int wrapContent = LayoutParams.WRAP_CONTENT;
	private final String backgroundFile = "stmbg011.jpg";
	private final float sidebarSizeBase = 108.0f;
	/**
	 * Unscaled sizes; onCreate multiplies each by GameDataManager.screenScale and truncates, e.g.
	 * a 90 row at scale 1.5 becomes 135 pixels.
	 */
	private final int rowHeightBase = 90, listWidthBase = 297, labelWidthBase = 81;
	private int sidebarWidth, rowHeight, listWidth, labelWidth;
	private float textSizeTitle, textSizeHeader, textSizeItem, textSizeButton;
	private final String titleText = "オプション";

	private final String[] categoryNames = { "ＶＯＩＣＥ", "ＳＥ", "ＢＧＭ",
				"シナリオ自動送り", "文字表示速度", "オートセーブ" };

	/**
	 * One radio group per category, so the two counts are equal and index the same rows.
	 */
	private final int categoryCount = categoryNames.length, groupCount = categoryCount;
	private String[][] optionLabels = new String[groupCount][];

	private final String[] buttonLabels = { " 戻る ", " セーブ ", " ファイル管理 ",
			" タイトル ", " アプリ終了 " };

	private final int buttonCount = buttonLabels.length;

	/**
	 * For each group, the index of the radio button checked on open; each value must be below that
	 * group's label count.
	 */
	private int[] selectedIndex = new int[groupCount];
	/**
	 * These equal the ids the button loop assigns. startId ends at 13 after the label loop, so the
	 * five buttons get ids 14 to 18 in label order: back, save, file management, title, quit.
	 */
	private final int actionBack = 14, actionTitle = 17, actionSave = 15, 
			actionFileAdmin = 16, actionQuit = 18;
	private final int textColorTitle = 0xFFFFFFFF, textColorNormal = 0xFF66421F,
			textColorDisabled = 0xFF666666, buttonColor = 0xFF202020;
	/**
	 * Radio button id base: group 3 formats to "10300", so its buttons get ids 10300, 10301 and
	 * 10302.
	 */
	private final String idFormat = "10%d00";
	private float scale = GameDataManager.screenScale;
	private TextView[] categoryViews = new TextView[categoryCount];
	private Button[] buttons = new Button[buttonCount];
	private RadioGroup[] radioGroups = new RadioGroup[groupCount];
	RadioButton[][] radioButtons = new RadioButton[groupCount][];
	private int[] radioIds = new int[groupCount * 4];
	/**
	 * Static weak reference whose activity, if still alive, has keep-screen-on toggled by the skip
	 * setting.
	 */
	public static WeakReference activityRef = null;
	/**
	 * Set before each deliberate exit. onPause treats a pause with it unset as leaving the screen
	 * some other way, and then clears it.
	 */
	boolean resultSet = false;

	private static class OptionClickListener implements View.OnClickListener {

		private Option option;

		protected OptionClickListener(Option option) {
			this.option = option;
		}

		@Override
		public void onClick(View v) {
			option.handleAction(v.getId());
		}
	}

	// Runs the action of the bottom button with the given id, then closes the screen
	void handleAction(int id) {
		switch (id) {
		// Back only marks a deliberate exit and sets no result here.
		case actionBack:
			resultSet = true;
			break;

		case actionSave:
			resultSet = true;
			SaveDataManager.mode = 1;
			startActivity(new Intent(getApplicationContext(), SaveDataManager.class));
			break;

		// File management leaves resultSet unset, so onPause stops all sound and resets
		// AdvRun.mode as for an unplanned exit.
		case actionFileAdmin:
			startActivity(new Intent(getApplicationContext(), FileAdmin.class));
			finish();
			break;

		case actionTitle:
			resultSet = true;
			setResult(Activity.RESULT_OK);
			break;

		// Quit stops all three sound channels and sends the task to the background rather than
		// ending the process.
		case actionQuit:
			resultSet = true;
			setResult(Activity.RESULT_OK);
			GameDataManager.stopBgm();
			GameDataManager.stopVoice();
			GameDataManager.stopSe();
			moveTaskToBack(true);
			break;

		default:
			break;
		}

		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Index 0 is the default for every group; the checks below pick another index only for
		// specific values, so any unlisted value also shows as the first choice.
		for (int i = 0; i < groupCount; i++) {
			selectedIndex[i] = 0;
		}

		if (AdvRun.voiceEnabled == false) {
			selectedIndex[0] = 1;
		}

		if (AdvRun.seEnabled == false) {
			selectedIndex[1] = 1;
		}

		if (AdvRun.bgmEnabled == false) {
			selectedIndex[2] = 1;
		}

		// This mapping is the inverse of onCheckedChanged: skipMode 2 shows index 0, 1 shows index
		// 1 and 0 shows index 2. talkWait 400, or any value other than 60, 1 and 0, shows index 0.
		// The two places must be changed together.
		if (AdvRun.skipMode == 1) {
			selectedIndex[3] = 1;

		} else if (AdvRun.skipMode == 0) {
			selectedIndex[3] = 2;
		}

		if (AdvRun.talkWait == 60) {
			selectedIndex[4] = 1;

		} else if (AdvRun.talkWait == 1) {
			selectedIndex[4] = 2;

		} else if (AdvRun.talkWait == 0) {
			selectedIndex[4] = 3;
		}

		if (AdvRun.bgAutoSaveMode == 1) {
			selectedIndex[5] = 1;
		}

		// The three sound groups share one label array; each label array's length sets the number
		// of buttons in its group.
		optionLabels[0] = optionLabels[1] = optionLabels[2] = new String[] { "ON(試聴)", "OFF" };
		optionLabels[3] = new String[] { "全て", "既読", "OFF" };
		optionLabels[4] = new String[] { "遅い", "標準", "速い", "一括" };
		optionLabels[5] = new String[] {"シーン毎", "中断時のみ" };

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float fontScale = metrics.scaledDensity;
		sidebarWidth = (int) (sidebarSizeBase * scale);
		rowHeight = (int) (rowHeightBase * scale);
		listWidth = (int) (listWidthBase * scale);
		labelWidth = (int) (labelWidthBase * scale);
		// Text sizes are set in dip units, so dividing by scaledDensity keeps them near base ×
		// scale pixels when density equals scaledDensity.
		textSizeTitle = 42 * scale / fontScale;
		textSizeHeader = 38 * scale / fontScale;
		textSizeItem = 34 * scale / fontScale;
		textSizeButton = 28 * scale / fontScale;
		int i = 0, j = 0, k = 0;
		RelativeLayout.LayoutParams params = null;
		RelativeLayout mainLayout = new RelativeLayout(appContext);
		setContentView(mainLayout);
		ImageView bgView = new ImageView(appContext);
		AdvRun.showPicture(bgView, backgroundFile);
		bgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		params = new RelativeLayout.LayoutParams(fillParent, fillParent);
		mainLayout.addView(bgView, params);
		WindowManager windowManager = (WindowManager) getSystemService(appContext.WINDOW_SERVICE);
		int windowWidth = windowManager.getDefaultDisplay().getWidth();
		// The main panel is the window width less one sidebar, centred so that half a sidebar is
		// left on each side.
		int mainWidth = windowWidth - sidebarWidth;
		params = new RelativeLayout.LayoutParams(mainWidth, fillParent);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout mainPanel = new RelativeLayout(appContext);
		mainLayout.addView(mainPanel, params);
		params = new RelativeLayout.LayoutParams(wrapContent, wrapContent);
		TextView title = new TextView(appContext);
		title.setId(1);
		title.setText(titleText);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeTitle);
		title.setTextColor(textColorTitle);
		mainPanel.addView(title, params);
		params = new RelativeLayout.LayoutParams(wrapContent, wrapContent);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		RelativeLayout contentPanel = new RelativeLayout(appContext);
		mainPanel.addView(contentPanel, params);
		RelativeLayout.LayoutParams[] radioGroupParams = new RelativeLayout.LayoutParams[groupCount];
		// Groups take ids 2 to 7 and labels startId + 1 + i = 8 to 13. Group i is placed below id
		// i + 1 and label i below id startId - groupCount + i = i + 1. So each row after the first
		// sits under the previous radio group, e.g. group 2 and label 2 under group 1 (id 3).
		int startId = groupCount + 1, sepId = 0;
		k = 0;

		for (i = 0; i < groupCount; i++) {
			radioGroups[i] = new RadioGroup(appContext);
			radioGroups[i].setId(i + 2);
			int length = optionLabels[i].length;
			radioButtons[i] = new RadioButton[length];
			sepId = Integer.parseInt(String.format(idFormat, i));

			for (j = 0; j < length; j++) {
				radioButtons[i][j] = new RadioButton(appContext);
				radioButtons[i][j].setId(sepId + j);
				radioIds[k] = k;
				radioButtons[i][j].setText(optionLabels[i][j]);
				radioButtons[i][j].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeItem);
				radioButtons[i][j].setTextColor(textColorNormal);
				radioGroups[i].addView(radioButtons[i][j],
						new RelativeLayout.LayoutParams(wrapContent, rowHeight));
				k++;
			}

			// The initial button is checked before the listener is set, so onCheckedChanged does
			// not fire and rewrite preferences during setup.
			radioGroups[i].check(radioButtons[i][selectedIndex[i]].getId());
			radioGroups[i].setOnCheckedChangeListener(this);
			radioGroups[i].setOrientation(RelativeLayout.CENTER_HORIZONTAL);
			radioGroupParams[i] = new RelativeLayout.LayoutParams(wrapContent, wrapContent);
			radioGroupParams[i].addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			radioGroupParams[i].addRule(RelativeLayout.BELOW, i + 1);
			contentPanel.addView(radioGroups[i], radioGroupParams[i]);

			// The first button of the voice, SE and BGM groups also gets a click listener, which,
			// unlike onCheckedChanged, runs even when that button is already checked.
			if (i < 3) {
				radioButtons[i][0].setOnClickListener(new OptionSoundClickListener(this));
			}
		}

		RelativeLayout.LayoutParams[] labelParams = new RelativeLayout.LayoutParams[categoryCount];

		for (i = 0; i < categoryCount; i++) {
			categoryViews[i] = new TextView(appContext);
			categoryViews[i].setId(startId + 1 + i);
			categoryViews[i].setText(categoryNames[i]);
			categoryViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeHeader);
			categoryViews[i].setTextColor(textColorNormal);
			categoryViews[i].setGravity(Gravity.CENTER);
			labelParams[i] = new RelativeLayout.LayoutParams(wrapContent, rowHeight);
			labelParams[i].addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			if (i == 0) {
				labelParams[i].addRule(RelativeLayout.BELOW, 1);

			} else {
				labelParams[i].addRule(RelativeLayout.BELOW, startId - groupCount + i);
			}

			contentPanel.addView(categoryViews[i], labelParams[i]);
		}

		startId += categoryCount;
		params = new RelativeLayout.LayoutParams(wrapContent, wrapContent);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		RelativeLayout buttonLayout = new RelativeLayout(appContext);
		mainLayout.addView(buttonLayout, params);
		RelativeLayout.LayoutParams[] buttonParams = new RelativeLayout.LayoutParams[buttonCount];

		for (i = 0; i < buttonCount; i++) {
			buttons[i] = new Button(appContext);
			buttons[i].setId(startId + 1 + i);
			buttons[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeButton);
			buttons[i].setText(buttonLabels[i]);
			buttons[i].setTextColor(buttonColor);
			buttons[i].setOnClickListener(new OptionClickListener(this));
			buttonParams[i] = new RelativeLayout.LayoutParams(wrapContent, wrapContent);
			buttonParams[i].addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			if (i > 0) {
				// Each button after the first is placed right of the previous one, whose id is
				// startId + i.
				buttonParams[i].addRule(RelativeLayout.RIGHT_OF, startId + i);
			}

			buttonLayout.addView(buttons[i], buttonParams[i]);
		}

		// Mode 40 greys out save and title; any other mode greys out file management. Chapter 1
		// also greys out save.
		if (AdvRun.mode == 40) {
			buttons[1].setClickable(false);
			buttons[1].setTextColor(textColorDisabled);
			buttons[3].setClickable(false);
			buttons[3].setTextColor(textColorDisabled);

		} else {
			buttons[2].setClickable(false);
			buttons[2].setTextColor(textColorDisabled);
		}
		
		if (AdvRun.chapter == 1) {
			buttons[1].setClickable(false);
			buttons[1].setTextColor(textColorDisabled);
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean display = super.onPrepareOptionsMenu(menu);
		resultSet = true;
		finish();
		return display;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back on release is a deliberate exit. The method returns false for every key without
		// calling super, so no key event reaches the views.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			int key = event.getKeyCode();

			if (key == KeyEvent.KEYCODE_BACK) {
				resultSet = true;
				finish();
			}
		}

		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		logMessage("option", "iMode=" + AdvRun.mode);

		// Mode 40, or an exit without resultSet, stops all sound and resets AdvRun.mode to 0.
		// After a deliberate exit, BGM and SE keep playing while AdvRun.bgmId and AdvRun.seId are
		// positive; voice is stopped in both branches.
		if (AdvRun.mode == 40 || resultSet == false) {
			AdvRun.mode = 0;
			GameDataManager.stopBgm();
			GameDataManager.stopSe();
			GameDataManager.stopVoice();
		}

		else if (resultSet) {
			if (AdvRun.bgmId <= 0) {
				GameDataManager.stopBgm();
			}

			if (AdvRun.seId <= 0) {
				GameDataManager.stopSe();
			}

			GameDataManager.stopVoice();
		}

		// Without a deliberate exit, the result is still set to RESULT_OK before finishing.
		if (resultSet == false) {
			setResult(Activity.RESULT_OK);
		}

		if (isFinishing() == false) {
			finish();
		}

		// Clearing the flag means a later onRestart finds it false after this pause and closes the
		// screen.
		resultSet = false;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each group rereads its own buttons rather than checkedId, writes the result to AdvRun
		// and commits it at once to the default SharedPreferences under its key. Turning a sound
		// off also stops that channel immediately.
		if (group == radioGroups[0]) {
			if (radioButtons[0][0].isChecked()) {
				AdvRun.voiceEnabled = true;

			} else if (radioButtons[0][1].isChecked()) {
				AdvRun.voiceEnabled = false;
				GameDataManager.stopVoice();
			}

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("voice", AdvRun.voiceEnabled);
			editor.commit();

		} else if (group == radioGroups[1]) {
			if (radioButtons[1][0].isChecked()) {
				AdvRun.seEnabled = true;

			} else if (radioButtons[1][1].isChecked()) {
				AdvRun.seEnabled = false;
				GameDataManager.stopSe();
			}

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("sound", AdvRun.seEnabled);
			editor.commit();

		} else if (group == radioGroups[2]) {
			if (radioButtons[2][0].isChecked()) {
				AdvRun.bgmEnabled = true;

			} else if (radioButtons[2][1].isChecked()) {
				AdvRun.bgmEnabled = false;
				GameDataManager.stopBgm();
			}

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("music", AdvRun.bgmEnabled);
			editor.commit();

		} else if (group == radioGroups[3]) {
			if (radioButtons[3][0].isChecked()) {
				AdvRun.skipMode = 2;

			} else if (radioButtons[3][1].isChecked()) {
				AdvRun.skipMode = 1;

			} else if (radioButtons[3][2].isChecked()) {
				AdvRun.skipMode = 0;
			}
			
			// Keep-screen-on follows the skip setting on the referenced activity: on for skipMode
			// 2 or 1, off for 0.
			if (activityRef != null && activityRef.get() != null) {
				if (AdvRun.skipMode != 0) {
					((Activity) activityRef.get()).getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
				
				} else {
					((Activity) activityRef.get()).getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("talkskip", AdvRun.skipMode);
			editor.commit();

		} else if (group == radioGroups[4]) {
			if (radioButtons[4][0].isChecked()) {
				AdvRun.talkWait = 400;

			} else if (radioButtons[4][1].isChecked()) {
				AdvRun.talkWait = 60;

			} else if (radioButtons[4][2].isChecked()) {
				AdvRun.talkWait = 1;

			} else if (radioButtons[4][3].isChecked()) {
				AdvRun.talkWait = 0;
			}

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("talkspeed", (int) AdvRun.talkWait);
			editor.commit();
			
		} else if (group == radioGroups[5]) {
			if (radioButtons[5][0].isChecked()) {
				AdvRun.bgAutoSaveMode = 0;
				
			} else if (radioButtons[5][1].isChecked()) {
				AdvRun.bgAutoSaveMode = 1;
			}
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("autosave", AdvRun.bgAutoSaveMode);
			editor.commit();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();

		// A restart without a deliberate exit drops keep-screen-on and closes the screen.
		if (resultSet == false) {
			getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
			finish();
		}
	}
}
