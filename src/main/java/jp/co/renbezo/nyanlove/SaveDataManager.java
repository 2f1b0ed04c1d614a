package jp.co.renbezo.nyanlove;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.alnovio.common.GameDataManager;
import jp.co.alnovio.common.OHActivity;

/**
 * Save / load / delete screen: the mode tabs of SaveModeTabLayout on the left and the save list of
 * SaveListAdapter on the right. mode must be 1 (save, from Option) or 2 (load, from TextLinkIndex)
 * when the screen is created; it then holds the list mode 10 (overwrite), 11 (new save),
 * 20 (load) or 30 (delete), and 1 while a drag has left a tab.
 */
public class SaveDataManager extends OHActivity {

	/**
	 * Static, so the value outlives this screen and is shared by every instance. onCreate rewrites
	 * it into a list mode.
	 */
	static int mode;
	int previousMode;
	int selectedTab;

	private final String backgroundFile = "stmbg011.jpg";
	private final int wrapContent = RelativeLayout.LayoutParams.WRAP_CONTENT;
	private final int fillParent = RelativeLayout.LayoutParams.FILL_PARENT;
	private final float scale = GameDataManager.screenScale;
	/**
	 * Base sizes in unscaled pixels, each multiplied by scale in onCreate.
	 */
	private final int sidebarWidthBase = 108, tabWidthBase = 216, tabHeightBase = 90, listWidthBase = 864;
	private int sidebarWidth;
	private float textSizeTitle, textSizeButton;

	final String[] tabTitles = { "セーブ", "ロード", "削除" };
	final int tabCount = tabTitles.length;
	int tabWidth, tabHeight;
	float tabTextSize;
	RelativeLayout[] tabContainers = new RelativeLayout[tabCount];
	TextView[] tabLabels = new TextView[tabCount];
	/** タブのタッチ範囲（タブ自身の座標系） */
	float tabAreaTop = 0;
	int tabHorizontalSpace = 0;

	String modeText;
	TextView modeTextView;
	List saveList;
	ListView saveListView;
	SaveListAdapter saveListAdapter;

	int[] slotNumbers;
	boolean[] slotExternal;
	int saveNumber;
	boolean useSdCard;
	SharedPreferences prefs;
	SaveSlotInfo[] saveSlots;
	int saveCount;
	private boolean finishOnPause = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// From here on, any pause that is not preceded by prepareFinish closes the screen.
		finishOnPause = true;
		// The adapter reads the display through this reference, so it is set before any adapter.
		SaveListAdapter.activityRef = new WeakReference(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Defaults to external storage when the preference was never written.
		useSdCard = prefs.getBoolean("sdcard", true);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float fontScale = metrics.scaledDensity;
		// With scale 1.5 and scaledDensity 2.0, textSizeTitle = 42 * 1.5 / 2 = 31.5. It is applied
		// as a DIP size.
		textSizeTitle = 42 * scale / fontScale;
		tabTextSize = 38 * scale / fontScale;
		textSizeButton = 28 * scale / fontScale;
		sidebarWidth = (int) (sidebarWidthBase * scale);
		tabWidth = (int) (tabWidthBase * scale);
		tabHeight = (int) (tabHeightBase * scale);
		// getWidth is the full display width, so the panel is narrower by one sidebar and centred.
		int contentWidth = getWindowManager().getDefaultDisplay().getWidth() - sidebarWidth;

		RelativeLayout.LayoutParams params;
		RelativeLayout rootLayout = new RelativeLayout(getApplicationContext());
		setContentView(rootLayout);
		ImageView backgroundImage = new ImageView(getApplicationContext());
		backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		rootLayout.addView(backgroundImage, new RelativeLayout.LayoutParams(fillParent, fillParent));
		AdvRun.showPicture(backgroundImage, backgroundFile);

		RelativeLayout contentPanel = new RelativeLayout(getApplicationContext());
		params = new RelativeLayout.LayoutParams(contentWidth, fillParent);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rootLayout.addView(contentPanel, params);

		modeTextView = new TextView(getApplicationContext());
		// Ids 1, 2 and 3 are the targets of the BELOW and RIGHT_OF rules, so they must stay
		// distinct within contentPanel.
		modeTextView.setId(1);
		modeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeTitle);
		modeTextView.setTextColor(Color.WHITE);
		modeTextView.setGravity(Gravity.CENTER_VERTICAL);
		contentPanel.addView(modeTextView, new RelativeLayout.LayoutParams(wrapContent, wrapContent));

		// The tabs read the opening mode (1 or 2) to hide the tab that does not apply.
		SaveModeTabLayout tabLayout = new SaveModeTabLayout(this, getApplicationContext());
		tabLayout.setId(2);
		params = new RelativeLayout.LayoutParams(wrapContent, wrapContent);
		params.addRule(RelativeLayout.BELOW, 1);
		contentPanel.addView(tabLayout, params);

		// From here on mode is the list mode, so a tab tap is not taken for a cancelled drag.
		if (mode == 1) {
			mode = 10;
			selectedTab = 0;
		} else {
			mode = 20;
			selectedTab = 1;
		}
		// selectedTab indexes tabLabels and tabTitles, so it must be 0, 1 or 2. The tab layout
		// must already have filled tabLabels.
		tabLabels[selectedTab].setBackgroundColor(0xFF63C7A6);
		modeText = "モード:" + tabTitles[selectedTab];
		modeTextView.setText(modeText);

		// Loaded only after mode has become 10 or 20, so save mode gets its leading new-save row.
		saveList = loadSaveList();
		saveListAdapter = new SaveListAdapter(getApplicationContext(), saveList);
		saveListView = new ListView(getApplicationContext());
		saveListView.setId(3);
		saveListView.setBackgroundColor(Color.argb(0, 0, 0, 0));
		saveListView.setCacheColorHint(0);
		saveListView.setAdapter(saveListAdapter);
		saveListView.setOnItemClickListener(new SaveListItemClickListener(this));
		params = new RelativeLayout.LayoutParams((int) (listWidthBase * scale), wrapContent);
		params.addRule(RelativeLayout.BELOW, 1);
		params.addRule(RelativeLayout.RIGHT_OF, 2);
		params.setMargins(sidebarWidth / 2, 0, 0, 0);
		contentPanel.addView(saveListView, params);

		params = new RelativeLayout.LayoutParams(wrapContent, wrapContent);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		RelativeLayout footer = new RelativeLayout(appContext);
		rootLayout.addView(footer, params);
		Button button = new Button(appContext);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeButton);
		button.setText("戻る");
		button.setOnClickListener(new SaveFinishClickListener(this));
		footer.addView(button);
	}

	/**
	 * Rows of the current mode: the saves of both storages without slot 0 (the in-play save,
	 * which TextLinkIndex resumes), led in save mode by a slot 0 row that stands for a new save.
	 */
	final List loadSaveList() {
		saveSlots = GameDataManager.listSaveData();
		saveCount = saveSlots.length;
		List list = new ArrayList();
		if (mode == 10 || mode == 11) {
			SaveSlotInfo newSave = new SaveSlotInfo();
			// The new-save row takes the stored storage choice, defaulting to external.
			newSave.external = prefs.getBoolean("sdcard", true);
			list.add(newSave);
		}
		for (int i = 0; i < saveCount; i++) {
			if (saveSlots[i].slot != 0) {
				list.add(saveSlots[i]);
			}
		}
		return list;
	}

	/**
	 * Acts on row index of the list in the current mode; slotNumbers and slotExternal hold the rows.
	 */
	final void onClick(View view, int index) {
		// index must be below the length of slotNumbers and of slotExternal, and both arrays must
		// match the rows shown.
		saveNumber = slotNumbers[index];
		useSdCard = slotExternal[index];
		switch (mode) {
		case 11:
			showDialog(108001);
			break;
		case 10:
			showDialog(108002);
			break;
		case 20:
			byte[] data;
			try {
				// A thrown error shows "not found" (108003). Null or unreadable data shows
				// "broken" (108006).
				data = GameDataManager.loadData(useSdCard, saveNumber);
			} catch (Exception e) {
				showDialog(108003);
				break;
			}
			if (data == null || !AdvRun.readSaveData(data)) {
				showDialog(108006);
				break;
			}
			// Clears finishOnPause, so the pause caused by starting main skips onPause's finish;
			// finish below closes the screen.
			prepareFinish();
			Intent intent = new Intent(getApplicationContext(), main.class);
			// Mode 3 tells main to resume from the save loaded above.
			intent.putExtra("mode", 3);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
			finish();
			break;
		case 30:
			showDialog(108005);
			break;
		}
	}

	/**
	 * Called before the screen is closed on purpose, so that onPause does not finish it again.
	 */
	final void prepareFinish() {
		finishOnPause = false;
		getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 108001:
			// Android keeps the dialog returned for each id and reuses it on later showDialog
			// calls, so its text is fixed at first creation.
			dialog = new NewSaveDialog(this, "セーブデータを作成します、よろしいですか？", "はい", "いいえ").show(this);
			break;
		case 108002:
			dialog = new OverwriteSaveDialog(this, "セーブデータを上書きします、よろしいですか？", "はい", "いいえ").show(this);
			break;
		case 108003:
			dialog = new SaveNotFoundDialog(this).show(this, "セーブデータが見つかりません。", "OK", null, false);
			break;
		case 108004:
			dialog = new SaveFailedDialog(this).show(this, "保存失敗", "OK", null, false);
			break;
		case 108005:
			dialog = new DeleteSaveDialog(this, "セーブデータを削除します、よろしいですか？", "はい", "いいえ").show(this);
			break;
		case 108006:
			dialog = new SaveBrokenDialog(this, "セーブデータが壊れています。", "OK").show(this);
			break;
		case 108007:
			dialog = new DeleteFailedDialog(this).show(this, "削除失敗", "OK", null, false);
			break;
		default:
			// Any other id goes to OHActivity.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving this screen in any other way, such as Home, closes it.
		if (finishOnPause && !isFinishing()) {
			finish();
		}
	}
}
