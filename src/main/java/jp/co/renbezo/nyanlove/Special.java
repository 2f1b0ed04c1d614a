package jp.co.renbezo.nyanlove;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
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
 * Extras screen: a list of the album, the voice list and the bonus code input. A row's count is
 * the id that selectItem acts on; the album and the voice list are started through main (modes 4
 * and 5).
 */
public class Special extends OHActivity {

	private final String backgroundImage = "stmbg011.jpg";
	private final String titleText = "スペシャル";
	private final String[] itemLabels = { "アルバム", "ボイスリスト", "特典コード入力" };
	/**
	 * This array runs parallel to itemLabels. loadItems reads both by the same index, so it must
	 * be at least as long as itemLabels.
	 */
	private final int[] itemIds = { Special.albumMode, Special.voiceMode, Special.codeInputId };
	/**
	 * Row icons, 1-based: stmsp001.png for the first row.
	 */
	private final String iconFormat = "stmsp%03d.png";

	/**
	 * These two values are also the "mode" extra that is handed to main. codeInputId is only a row
	 * id.
	 */
	private static final int albumMode = 4;
	private static final int voiceMode = 5;
	private static final int codeInputId = 130000;

	private final int matchParent = RelativeLayout.LayoutParams.FILL_PARENT;
	private final int wrapContent = RelativeLayout.LayoutParams.WRAP_CONTENT;
	private final float sideWidthDp = 108.0f;
	private final float iconSizeDp = 138.0f;

	private final float scale = GameDataManager.screenScale;

	ListView itemListView;
	List items;
	ItemListAdapter itemAdapter;
	int selectedId;

	/**
	 * Stays false until a row is chosen or onClosing runs. onRestart reads it.
	 */
	boolean actionTaken = false;

	/**
	 * Marks that the user acted, so onRestart does not close the screen.
	 */
	static void onClosing(Special special) {
		special.actionTaken = true;
	}

	/**
	 * Opens the screen of the chosen row; this screen closes, as the album and the voice list
	 * return to the title through main.
	 */
	static void selectItem(Special special, int id) {
		special.actionTaken = true;
		switch (id) {
		// The album and the voice list share one path and differ only in the mode extra.
		case albumMode:
		case voiceMode: {
			Intent intent = new Intent(special.getApplicationContext(), main.class);
			intent.putExtra("mode", id);
			special.startActivity(intent);
			special.finish();
			break;
		}
		case codeInputId:
			special.startActivity(new Intent(special.getApplicationContext(), CodeInput.class));
			special.finish();
			break;
		default:
			// Any other id shows the under-construction notice. actionTaken is already set by
			// then.
			special.showDialog(300000);
			break;
		}
	}

	/**
	 * One row per entry, with its icon; a missing icon shows the file error and ends the list.
	 */
	List loadItems() {
		List result = new ArrayList();
		for (int i = 0; i < itemLabels.length; i++) {
			ListItem item = new ListItem();
			// Icons are numbered from 1, so row 0 reads stmsp001.png and row 2 reads stmsp003.png.
			item.data = GameDataManager.readFile(String.format(iconFormat, i + 1));
			if (item.data == null) {
				showDialog(140001);
				// Rows read before the missing icon are kept and later ones are dropped, so the
				// list can be short or empty.
				break;
			}
			item.title = itemLabels[i];
			item.index = 0;
			item.count = itemIds[i];
			result.add(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float scaledDensity = metrics.scaledDensity;
		// The size is divided by scaledDensity and then set in dip. When density equals
		// scaledDensity this gives 42 * scale pixels, so a scale of 1.5 gives 63 px.
		float titleTextSize = 42.0f * scale / scaledDensity;
		float buttonTextSize = 28.0f * scale / scaledDensity;
		int sideWidth = (int) (sideWidthDp * scale);
		int screenWidth = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();

		// Rows with a thumbnail and no status label; the adapter reads these sizes.
		ItemListAdapter.activityRef = new WeakReference(this);
		ItemListAdapter.selectedIndex = 20;
		ItemListAdapter.thumbWidth = (int) (iconSizeDp * scale);
		ItemListAdapter.thumbHeight = (int) (iconSizeDp * scale);
		// A side margin is taken off each edge. A 1280 px screen at scale 1.0 gives 1280 - 2 * 108
		// = 1064.
		ItemListAdapter.rowWidth = screenWidth - sideWidth * 2;

		RelativeLayout rootView = new RelativeLayout(appContext);
		rootView.setLayoutParams(new RelativeLayout.LayoutParams(matchParent, matchParent));
		setContentView(rootView);

		ImageView imageView = new ImageView(appContext);
		rootView.addView(imageView, new RelativeLayout.LayoutParams(matchParent, matchParent));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		AdvRun.showPicture(imageView, backgroundImage);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth - sideWidth, matchParent);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout layout = new RelativeLayout(appContext);
		rootView.addView(layout, params);

		TextView textView = new TextView(appContext);
		// Id 1 is the anchor for the list's BELOW rule below.
		textView.setId(1);
		textView.setTextColor(Color.WHITE);
		textView.setText(titleText);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
		layout.addView(textView);

		params = new RelativeLayout.LayoutParams(ItemListAdapter.rowWidth, wrapContent);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.BELOW, 1);
		itemListView = new ListView(appContext);
		itemListView.setBackgroundColor(Color.TRANSPARENT);
		// A cache colour hint of 0 stops the list from drawing a solid colour behind its rows
		// while scrolling, so the background image stays visible.
		itemListView.setCacheColorHint(0);
		items = loadItems();
		// The adapter must be built after the static ItemListAdapter fields above are set, because
		// it reads them.
		itemAdapter = new ItemListAdapter(appContext, items);
		itemListView.setAdapter(itemAdapter);
		itemListView.setOnItemClickListener(new SpecialItemClickListener(this));
		layout.addView(itemListView, params);

		params = new RelativeLayout.LayoutParams(wrapContent, wrapContent);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		RelativeLayout buttonLayout = new RelativeLayout(appContext);
		// This layout is added to rootView, not to the centred layout, so the back button sits at
		// the screen's bottom-left corner.
		rootView.addView(buttonLayout, params);

		Button closeButton = new Button(appContext);
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextSize);
		closeButton.setText("戻る");
		closeButton.setOnClickListener(new SpecialBackClickListener(this));
		buttonLayout.addView(closeButton);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 140001:
			// ファイル読み込みエラー
			dialog = new SpecialFileErrorDialog(this).show(this, "ファイルが読み込めません。\nオプション画面より「ファイル管理⇒ゲームデータの更新」を行なって下さい。", "OK", null, false);
			break;
		case 300000:
			dialog = new SpecialUnderConstructionDialog(this).show(this, "作成中", "OK", null, false);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Returning to this screen when no row was chosen closes it with RESULT_OK.
		if (!actionTaken) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
