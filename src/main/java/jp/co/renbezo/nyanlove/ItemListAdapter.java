/*
 * Feeds a list of ListItem entries to a list view as PageView rows, passing each row the item's
 * data, title, index and count. A recycled row is refreshed in place with the new item; otherwise
 * a new PageView is built and handed this adapter. Row height and three text sizes are computed
 * once in the constructor from the screen scale and the display's scaledDensity. The static fields
 * are shared by every instance and are not reset when an adapter is built.
 */
package jp.co.renbezo.nyanlove;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.alnovio.common.GameDataManager;

/**
 * Adapter for ListItem rows drawn as PageView; activityRef must hold a live Activity before
 * construction.
 */
public final class ItemListAdapter extends BaseAdapter {

	/*
	 * Static
	 */
	public static int selectedIndex = 0;
	public static int totalCount = 0;
	public static int thumbWidth = 0;
	public static int thumbHeight = 0;
	public static int rowWidth = 0;
	public static boolean showingDialog = false;

	private final int matchParent = ViewGroup.LayoutParams.MATCH_PARENT;
	private final int wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * Row height in design units before scaling.
	 */
	private final int itemHeightDesign = 147;
	/**
	 * Row height and text sizes are fixed in the constructor from screenScale and the display at that
	 * moment.
	 */
	private float scale = GameDataManager.screenScale;

	public static WeakReference activityRef = null;

	final int[] priceCodes = new int[]{30, 50, 71, 72, 73, 74, 76};
	final String[] priceLabels = new String[]{"購入済み", "￥525", "購入できません"};

	/*
	 * Instance
	 */
	private final String emptyText = "";
	
	int itemHeight;
	float bodySize;
	float smallSize;
	private float titleSize;
	private Context context;
	private List items;

	final String[] statusLabels = new String[]{"", "未入手"};
	final String[] purchaseLabels = new String[]{"きせかえ", "未購入"};
	
	final int brownColor = 0xFF66421F;
	final int whiteColor = 0xFFFFFFFF;
	final int pinkColor = 0xFFFF738A;

	/**
	 * The given list is kept as is and the view is told to redraw at once.
	 */
	public void setItems(List items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public ItemListAdapter(Context context, List items) {
		super();
		this.context = context;
		this.items = items;
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)activityRef.get()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final float scaledDensity = metrics.scaledDensity;
		// With screenScale 1.5 a row is (int)(147 * 1.5) = 220 pixels high.
		this.itemHeight = (int)(itemHeightDesign * scale);
		// Pixel sizes are divided by scaledDensity to give sp values; with scale 1.5 and
		// scaledDensity 2.0 the title is 42 * 1.5 / 2 = 31.5 sp.
		this.titleSize = (42 * scale) / scaledDensity;
		this.bodySize = (38 * scale) / scaledDensity;
		this.smallSize = (34 * scale) / scaledDensity;
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int index) {
		return items.get(index);
	}

	@Override
	public final long getItemId(int index) {
		// The id is just the position, so ids do not follow an item when setItems reorders the
		// list.
		return index;
	}

	@Override
	public final View getView(int index, View view, ViewGroup parent) {
		GameDataManager.logCaller("" + index);
		final ListItem item = (ListItem)items.get(index);
		if (view != null) {
			// 既存
			final PageView row = (PageView)view;
			row.refresh(item.data, item.title, item.index, item.count);
		} else {
			// 新規
			view = new PageView(this, context, item.data, item.title, item.index, item.count);
		}
		return view;
	}

}
