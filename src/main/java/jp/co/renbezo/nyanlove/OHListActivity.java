/*
 * Builds a full-screen list screen and wires it to subclass callbacks. onCreate derives pixel
 * sizes from GameDataManager.screenScale into static fields, some of them on OHListAdapter. It
 * then lays out the background, top bar, TabBar, a hidden ListView and a bottom button. A subclass
 * calls attachList once to place the list and refresh the tabs, then refreshList to fill items
 * through loadItems and install a new OHListAdapter. bindRow fills one row from getImageBytes and
 * getCellText, taps reach onItemSelected with the current tab, and the screen closes itself when
 * paused unless returnToMain has already taken over.
 */
package jp.co.renbezo.nyanlove;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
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
 * Base screen for the tabbed lists (album, voice list, file management), whose rows are ListItem
 * records: a title bar with id 1, a TabBar with id 2 and a ListView placed below the title and
 * right of the tabs. Subclasses fill the rows and handle the taps.
 */
public abstract class OHListActivity extends OHActivity implements
		AdapterView.OnItemClickListener {

	ListView listView;
	private ImageView backgroundImage;
	protected RelativeLayout rootLayout;
	private RelativeLayout contentPanel;
	private RelativeLayout.LayoutParams listParams;
	static float tabTextSize;
	protected float titleTextSize, buttonTextSize;
	/**
	 * Raw list of ListItem rows, reused across refreshes; onItemClick indexes it by list position,
	 * so it must hold exactly the rows the adapter shows.
	 */
	protected List items;
	private OHListAdapter adapter;

	protected TabBar tabBar;
	static int sidebarWidth;
	static int contentWidth;
	static int tabWidth = 0;
	private final int textColorWhite = Color.WHITE;
	static int tabHeight = 0;
	private float scale = GameDataManager.screenScale;
	private final int fillWidth = RelativeLayout.LayoutParams.FILL_PARENT,
			fillHeight = RelativeLayout.LayoutParams.FILL_PARENT,
			highlightColor = 0xFFFF738A, itemStyle = 1,
			initialOffset = 0, noSelection = -1;
	/**
	 * Unscaled sizes: a thumbnail side is 138 + 69 = 207, which onCreate multiplies by the screen
	 * scale and truncates, e.g. 207 × 1.5 = 310 pixels.
	 */
	private int iconSize = 138, thumbWidth = iconSize + 69, thumbHeight = iconSize + 69;
	private final int extraHeight = 222, tabWidthBase = 333, pagePadding = 60,
			tabHeightBase = 90;
	/**
	 * Set true in onCreate so that onPause finishes the screen; returnToMain clears it before
	 * leaving on its own.
	 */
	protected boolean finishOnPause = false;

	/**
	 * Fills the empty list passed in with the rows for the given tab; refreshList clears the list
	 * before each call.
	 */
	protected abstract void loadItems(int tabIndex, List items);

	/**
	 * Returns the text for one row view, told apart by its view id: 16385, 17408, 16400 or 16448,
	 * the ids bindRow looks up.
	 */
	protected abstract String getCellText(int position, int viewId,
			ListItem item);

	/**
	 * Returns encoded image data for the row, or null to hide the row's image view.
	 */
	protected abstract byte[] getImageBytes(ListItem item);

	protected final void setBackgroundImage(String baseFileName) {
		AdvRun.showPicture(backgroundImage, baseFileName);
	}

	protected abstract void onItemSelected(int tabIndex, int position,
			ListItem item);

	/**
	 * Fills one row view. The image view with id 4096 is shown only when getImageBytes gives data,
	 * and each text view is filled only if the row layout contains it, so a layout may carry any
	 * subset of the four text ids.
	 */
	final void bindRow(View view, int pos, ListItem info) {
		ImageView image = (ImageView) view.findViewById(4096);
		int selection = tabBar.selectedIndex;
		byte[] data = getImageBytes(info);

		if (data != null) {
			image.setVisibility(View.VISIBLE);

			if (data != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

				// If the bytes cannot be decoded, the view stays visible and keeps whatever
				// drawable it had.
				if (bitmap != null) {
					BitmapDrawable newDrawable = new BitmapDrawable(bitmap);
					BitmapDrawable oldDrawable = (BitmapDrawable) image.getDrawable();
					image.setImageDrawable(newDrawable);

					// The replaced bitmap is recycled only after the new drawable is set, so this
					// view never draws a recycled bitmap; the old bitmap must not be shown by any
					// other view.
					if (oldDrawable != null) {
						Bitmap oldBitmap = oldDrawable.getBitmap();

						if (oldBitmap != null) {
							oldBitmap.recycle();
						}
					}

					newDrawable.setCallback(null);
				}
			}
		} else {
			image.setVisibility(View.GONE);
		}

		final TextView title = (TextView) view
				.findViewById(16385);

		if (title != null) {
			selection = tabBar.selectedIndex;
			title.setText(getCellText(pos, 16385, info));
		}

		// Only this view also gets the highlightColor background behind white text.
		final TextView index = (TextView) view.findViewById(17408);

		if (index != null) {
			selection = tabBar.selectedIndex;
			index.setText(getCellText(pos, 17408, info));
			index.setTextColor(textColorWhite);
			index.setBackgroundColor(highlightColor);
		}

		final TextView text = (TextView) view.findViewById(16400);

		if (text != null) {
			selection = tabBar.selectedIndex;
			text.setText(getCellText(pos, 16400, info));
			text.setTextColor(textColorWhite);
		}

		final TextView price = (TextView) view.findViewById(16448);

		if (price != null) {
			selection = tabBar.selectedIndex;
			price.setText(getCellText(pos, 16448, info));
			price.setTextColor(textColorWhite);
		}
	}

	/**
	 * With null labels the list also takes the tab column's width. For a 1280-pixel window at
	 * scale 1, contentWidth is 1172, and the list grows from 1172 - 333 - 54 = 785 to 1172 - 54 =
	 * 1118 pixels. The list view is added here, so calling this twice on one screen throws,
	 * because the view already has a parent.
	 */
	protected final void attachList(String[] tabLabels) {
		if (tabLabels == null) {
			OHListAdapter.listWidth = contentWidth - (sidebarWidth / 2);
			listParams = new RelativeLayout.LayoutParams(OHListAdapter.listWidth,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			listParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			listParams.addRule(RelativeLayout.BELOW, 1);
			listParams.addRule(RelativeLayout.RIGHT_OF, 2);
			listParams.setMargins(sidebarWidth / 2, 0, 0, 0);
			contentPanel.addView(listView, listParams);
			tabBar.refresh();
		} else {
			contentPanel.addView(listView, listParams);
			tabBar.refresh(tabLabels);
		}
	}

	protected final void setTitleText(String title) {
		TextView tv = (TextView) findViewById(1);

		if (tv != null) {
			tv.setText(title);
		}
	}

	/**
	 * Back closes an open tab panel first. Only when no panel was open does it return to the main
	 * screen, and that key event is not reported as consumed. Other keys go on to the views.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key release is acted on, so one press of Back triggers at most one close.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			int key = event.getKeyCode();

			if (key == KeyEvent.KEYCODE_BACK) {
				if (tabBar.dismissPanel() == false) {
					returnToMain();
				} else {
					return true;
				}
			}
		}

		return event.getKeyCode() != KeyEvent.KEYCODE_BACK && super.dispatchKeyEvent(event);
	}

	/**
	 * Reuses the same list object, asks the subclass for the current tab's rows and installs a
	 * fresh adapter; the list, invisible since onCreate, becomes visible on the first fill.
	 */
	protected final void refreshList() {
		if (items == null) {
			items = new ArrayList();

			if (items == null) {
				return;
			}

		} else {
			items.clear();
		}

		loadItems(tabBar.selectedIndex, items);
		adapter = new OHListAdapter(this.getApplicationContext(), items);
		listView.setAdapter(adapter);
		listView.setVisibility(View.VISIBLE);
	}

	/**
	 * Clears finishOnPause so the following onPause does nothing further, drops keep-screen-on and
	 * brings the main activity forward with mode 2; FLAG_ACTIVITY_CLEAR_TOP removes activities
	 * above an existing main instance.
	 */
	protected final void returnToMain() {
		finishOnPause = false;
		getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		Intent intent = new Intent(getApplicationContext(), main.class);
		intent.putExtra("mode", 2);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must run before setContentView further down, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		finishOnPause = true;
		OHListAdapter.activityRef = new WeakReference(this);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Text sizes are applied in dip units, so dividing by scaledDensity keeps them near base ×
		// scale pixels when density equals scaledDensity: with scale 1 and scaledDensity 2 the
		// title gets 21 dip, about 42 pixels.
		float fontScale = metrics.scaledDensity;
		titleTextSize = 42 * scale / fontScale;
		tabTextSize = 38 * scale / fontScale;
		buttonTextSize = 28 * scale / fontScale;
		sidebarWidth = (int) (108 * scale);
		tabWidth = (int) (tabWidthBase * scale);
		tabHeight = (int) (tabHeightBase * scale);
		OHListAdapter.itemWidth = (int) (thumbWidth * scale);
		OHListAdapter.itemHeight = (int) (thumbHeight * scale);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int windowWidth = windowManager.getDefaultDisplay().getWidth();
		// The content column is the window width less one sidebar, and the centred panel below
		// leaves half a sidebar on each side.
		contentWidth = windowWidth - sidebarWidth;
		// Default list width is the content width minus the tab width minus half a sidebar.
		OHListAdapter.listWidth = contentWidth - tabWidth - (sidebarWidth / 2);

		RelativeLayout.LayoutParams params = null;

		rootLayout = new RelativeLayout(this.getApplicationContext());
		setContentView(rootLayout);
		backgroundImage = new ImageView(this.getApplicationContext());
		backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		rootLayout.addView(backgroundImage, params);

		contentPanel = new RelativeLayout(this.getApplicationContext());
		params = new RelativeLayout.LayoutParams(contentWidth, RelativeLayout.LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rootLayout.addView(contentPanel, params);

		TextView topbar = new TextView(this.getApplicationContext());
		topbar.setId(1);
		topbar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
		topbar.setTextColor(textColorWhite);
		topbar.setGravity(Gravity.CENTER_VERTICAL);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		contentPanel.addView(topbar, params);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, 1);
		tabBar = new TabBar(this.getApplicationContext(), this);
		tabBar.setId(2);
		contentPanel.addView(tabBar, params);
		// Layout for the list when tabs are present; the list itself is only added by attachList.
		listParams = new RelativeLayout.LayoutParams(OHListAdapter.listWidth,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		listParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		listParams.addRule(RelativeLayout.BELOW, 1);
		listParams.addRule(RelativeLayout.RIGHT_OF, 2);
		listParams.setMargins(sidebarWidth / 2, 0, 0, 0);
		listView = new ListView(this.getApplicationContext());
		listView.setId(3);
		// A transparent background and a zero cache colour hint let the background image show
		// through the list, also while it scrolls.
		listView.setBackgroundColor(Color.argb(0, 0, 0, 0));
		listView.setCacheColorHint(0);
		listView.setVisibility(View.INVISIBLE);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		RelativeLayout footer = new RelativeLayout(appContext);
		rootLayout.addView(footer, params);

		Button button = new Button(appContext);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextSize);
		button.setText("戻る");
		button.setOnClickListener(new OHListCloseListener(this));
		footer.addView(button);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void onItemClick(AdapterView parent, View v, int position, long id) {
		onItemSelected(tabBar.selectedIndex, position, (ListItem)items.get(position));
	}

	@Override
	public void onPause() {
		super.onPause();

		// Hiding the screen closes it, unless returnToMain cleared the flag or the screen is
		// already finishing.
		if (finishOnPause && isFinishing() == false) {
			finish();
		}
	}

}
