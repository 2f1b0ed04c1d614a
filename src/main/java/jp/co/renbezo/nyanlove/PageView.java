package jp.co.renbezo.nyanlove;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * One list row: thumbnail with ids 1, text area 4, title 2 and status label 3, looked up again by
 * refresh.
 */
final class PageView extends RelativeLayout {
	final ItemListAdapter page;
	
	public PageView(ItemListAdapter adapter, Context context, byte[] thumb, String title, int status, int price) {
		super(context);
		this.page = adapter;
		int x = ItemListAdapter.thumbWidth;
		int y = ItemListAdapter.thumbHeight;
		// thumbWidth and thumbHeight are used here as the thumbnail width and height.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(x, y);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(-2, -2);
		RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(-2, -2);
		// 11 and 12 align the label to the parent's right and bottom.
		labelParams.addRule(11);
		labelParams.addRule(12);

		ImageView thumbView = new ImageView(context);
		thumbView.setId(1);
		thumbView.setVisibility(0);
		RelativeLayout.LayoutParams textLayoutParams = this.layoutImage(thumbView, thumb);
		this.addView(thumbView, params);
		RelativeLayout textLayout = new RelativeLayout(context);
		textLayout.setId(4);
		this.addView(textLayout, textLayoutParams);
		TextView text1 = new TextView(context);
		text1.setId(2);
		text1.setText(Html.fromHtml(title));
		text1.setTextSize(1, page.bodySize);
		// -10075617 and -1 are ARGB ints; -1 is opaque white.
		text1.setTextColor(-10075617);
		textLayout.addView(text1, titleParams);
		TextView text2 = new TextView(context);
		text2.setId(3);
		text2.setTextSize(1, page.smallSize);
		text2.setTextColor(-1);
		text2.setBackgroundColor(-35958);
		updateLabel(text2, status, price);
		textLayout.addView(text2, labelParams);
	}
	
	/**
	 * Returns the params for the text area; list types without thumbnails hide the image and use
	 * full width.
	 */
	private RelativeLayout.LayoutParams layoutImage(ImageView view, byte[] buffer) {
		// For type 0 the thumbnail size is used; otherwise the width is what remains beside it.
		int width = ItemListAdapter.rowWidth - ItemListAdapter.thumbWidth;
		int height = page.itemHeight;
		if (ItemListAdapter.selectedIndex == 0) {
			width = ItemListAdapter.thumbWidth;
			height = ItemListAdapter.thumbHeight;
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(11);
        params.addRule(13);
		if (ItemListAdapter.selectedIndex == 0 || ItemListAdapter.selectedIndex == 10 || ItemListAdapter.selectedIndex == 20 || ItemListAdapter.selectedIndex == 50 || ItemListAdapter.selectedIndex == 60 || ItemListAdapter.selectedIndex == 70) {
			// A null buffer here throws.
			Bitmap bm = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			BitmapDrawable drawable = new BitmapDrawable(bm);
			BitmapDrawable dd = (BitmapDrawable)view.getDrawable();
			Bitmap db;
			view.setImageDrawable(drawable);
			// The old bitmap is recycled only after the new drawable is set, so the view never
			// shows a recycled one.
			if (dd != null) {
				db = dd.getBitmap();
				if (db != null) {
					db.recycle();
				}
			}
			drawable.setCallback(null);
		} else {
			view.setVisibility(8);
			params = new RelativeLayout.LayoutParams(-1, height);
		}
		return params;
	}
	
	/**
	 * The label is hidden while text is chosen and always shown at the end, even when empty.
	 */
	private void updateLabel(TextView view, int status, int price) {
		String label;
		view.setText("");
		view.setVisibility(4);
		// Type 10: owned (status 2) shows nothing, status >= 0 shows label 0, locked prerequisites
		// show label 2, otherwise label 1.
		if (ItemListAdapter.selectedIndex == 10) {
			label = page.priceLabels[1];
			if (status == 2) {
				label = "";
			} else {
				if (status >= 0) {
					label = page.priceLabels[0];
				} else if ((price == 1 && jp.co.alnovio.common.GameDataManager.checkUnlocked(page.priceCodes[0]) == -1) || (price >= 2 && price != 6 && jp.co.alnovio.common.GameDataManager.checkUnlocked(page.priceCodes[1]) == -1) || (price == 6 && (jp.co.alnovio.common.GameDataManager.checkUnlocked(page.priceCodes[2]) == -1 || jp.co.alnovio.common.GameDataManager.checkUnlocked(page.priceCodes[3]) == -1 || jp.co.alnovio.common.GameDataManager.checkUnlocked(page.priceCodes[4]) == -1 || jp.co.alnovio.common.GameDataManager.checkUnlocked(page.priceCodes[5]) == -1))) {
					label = page.priceLabels[2];
				}
			}
			view.setText(label);
		}
		if (ItemListAdapter.selectedIndex == 50) {
			if (status < 0) {
				label = page.statusLabels[1];
			} else {
				label = page.statusLabels[0];
			}
			view.setText(label);
		}
		if (ItemListAdapter.selectedIndex == 60) {
			if (status < 0) {
				label = page.purchaseLabels[1];
			} else {
				label = page.purchaseLabels[0];
			}
			view.setText(label);
		}
		view.setVisibility(0);
	}
	
	/**
	 * Reuses the row for new data without rebuilding the child views.
	 */
	final void refresh(byte[] buffer, String title, int status, int price) {
		RelativeLayout.LayoutParams params = layoutImage((ImageView)findViewById(1), buffer);
		updateViewLayout((RelativeLayout)findViewById(4), params);
		((TextView)findViewById(2)).setText(Html.fromHtml(title));
		updateLabel((TextView)findViewById(3), status, price);
	}
}
