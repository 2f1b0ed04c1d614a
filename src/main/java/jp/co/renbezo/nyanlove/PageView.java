/*
 * Builds one row of an item list page: a thumbnail, plus a text area holding an HTML title and a
 * small colored label in its bottom-right corner. The static ItemListAdapter.selectedIndex, the
 * list mode, decides whether a thumbnail is decoded and shown, how wide the text area is, and
 * which label text appears. The constructor creates the children with ids 1 to 4, and refresh
 * finds them again by those ids to reuse the row for new data. Sizes and colors come from the
 * adapter instance stored in page.
 */
package jp.co.renbezo.nyanlove;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class PageView extends RelativeLayout {
	final ItemListAdapter page;
	
	public PageView(ItemListAdapter adapter, Context context, byte[] thumb, String title, int status, int price) {
		super(context);
		this.page = adapter;
		// The thumbnail gets a fixed size and no placement rule, so it sits at the parent's
		// top-left.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ItemListAdapter.thumbWidth, ItemListAdapter.thumbHeight);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		labelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		ImageView thumbView = new ImageView(context);
		thumbView.setId(1);
		thumbView.setVisibility(View.VISIBLE);
		// layoutImage must run before the text area is added, because it returns that area's
		// layout params.
		RelativeLayout.LayoutParams textLayoutParams = this.layoutImage(thumbView, thumb);
		this.addView(thumbView, params);
		RelativeLayout textLayout = new RelativeLayout(context);
		textLayout.setId(4);
		this.addView(textLayout, textLayoutParams);
		TextView titleView = new TextView(context);
		titleView.setId(2);
		titleView.setText(Html.fromHtml(title));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, page.bodySize);
		titleView.setTextColor(page.brownColor);
		textLayout.addView(titleView, titleParams);
		TextView labelView = new TextView(context);
		labelView.setId(3);
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, page.smallSize);
		labelView.setTextColor(page.whiteColor);
		labelView.setBackgroundColor(page.pinkColor);
		updateLabel(labelView, status, price);
		textLayout.addView(labelView, labelParams);
	}
	
	private RelativeLayout.LayoutParams layoutImage(ImageView view, byte[] buffer) {
		// The text area spans the row minus the thumbnail at the adapter's item height. For
		// example, a row of 480 and a thumbnail of 120 give 360. In mode 0 the text area shrinks
		// to the thumbnail's size.
		int width = ItemListAdapter.rowWidth - ItemListAdapter.thumbWidth;
		int height = page.itemHeight;
		if (ItemListAdapter.selectedIndex == 0) {
			width = ItemListAdapter.thumbWidth;
			height = ItemListAdapter.thumbHeight;
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
		// Only modes 0, 10, 20, 50, 60 and 70 decode the buffer, so buffer must be non-null in
		// those modes. Other modes hide the image and let the text area fill the full width.
		if (ItemListAdapter.selectedIndex == 0 || ItemListAdapter.selectedIndex == 10 || ItemListAdapter.selectedIndex == 20 || ItemListAdapter.selectedIndex == 50 || ItemListAdapter.selectedIndex == 60 || ItemListAdapter.selectedIndex == 70) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			BitmapDrawable drawable = new BitmapDrawable(bitmap);
			// The previous bitmap is recycled only after the new drawable is set, so the view
			// never draws a recycled bitmap. On refresh this frees the bitmap from the row's old
			// data.
			BitmapDrawable oldDrawable = (BitmapDrawable)view.getDrawable();
			Bitmap oldBitmap;
			view.setImageDrawable(drawable);
			if (oldDrawable != null) {
				oldBitmap = oldDrawable.getBitmap();
				if (oldBitmap != null) {
					oldBitmap.recycle();
				}
			}
			drawable.setCallback(null);
		} else {
			view.setVisibility(View.GONE);
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
		}
		return params;
	}
	
	private void updateLabel(TextView view, int status, int price) {
		String label;
		// The label is cleared and made invisible (4) first, so modes other than 10, 50 and 60 end
		// up with empty text.
		view.setText("");
		view.setVisibility(4);
		// In mode 10, status 2 shows nothing and status 0 or above shows priceLabels[0]. A
		// negative status shows priceLabels[2] when the unlock code for its price tier reports -1,
		// and priceLabels[1] otherwise. Price 1 checks priceCodes[0], price 6 checks priceCodes[2]
		// to [5] and needs any one of them locked, and other prices of 2 or more check
		// priceCodes[1]. For example, status -1 and price 3 with priceCodes[1] locked give
		// priceLabels[2].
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
		// A negative status picks entry 1 and any other status picks entry 0. The mode 60 block
		// below follows the same rule.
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
		// The label is made visible (0) in every mode, even when its text is empty.
		view.setVisibility(0);
	}
	
	/**
	 * Reuses the row for new data: it swaps and recycles the thumbnail, lays out the text area
	 * again for the current mode, and updates the title and the label.
	 */
	final void refresh(byte[] buffer, String title, int status, int price) {
		RelativeLayout.LayoutParams params = layoutImage((ImageView)findViewById(1), buffer);
		// updateViewLayout is needed because the text area's width depends on the mode, which can
		// change between calls.
		updateViewLayout((RelativeLayout)findViewById(4), params);
		((TextView)findViewById(2)).setText(Html.fromHtml(title));
		updateLabel((TextView)findViewById(3), status, price);
	}
}
