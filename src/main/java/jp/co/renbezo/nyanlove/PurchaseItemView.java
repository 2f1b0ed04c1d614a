/*
 * Builds the page for one purchasable character: a picture, a name, a description and a buy
 * button, laid out on a plate of the page's width. The views are created here but stored in the
 * activity's two-slot arrays at index % 2, while the bitmap and text come from the activity's
 * arrays at the full index. Sizes, text sizes and the shared click listener all come from the
 * activity.
 */
package jp.co.renbezo.nyanlove;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class PurchaseItemView extends RelativeLayout {
        final PurchaseChar purchase;
	public PurchaseItemView(PurchaseChar activity, Context context, int index) {
		super(context);
                this.purchase = activity;

                RelativeLayout.LayoutParams layoutParams = null;

                // Set the plate
                layoutParams = PurchaseChar.makeLayoutParams(purchase.pageWidthPx, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                RelativeLayout cont = new RelativeLayout(context);
                addView(cont, layoutParams);

                // Set the character image
                layoutParams = PurchaseChar.makeLayoutParams(purchase.pictureWidthPx, purchase.pictureHeightPx);
                // The picture is centered vertically at the plate's left, since no horizontal rule
                // is set.
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                // Views go into slot index % 2, so pages 0 and 2 share slot 0; building a page
                // replaces the activity's reference to the view held by the page two positions
                // away.
                purchase.pictures[index % 2] = new ImageView(context);
                purchase.pictures[index % 2].setImageBitmap(purchase.bitmaps[index]);
                purchase.pictures[index % 2].setScaleType(ImageView.ScaleType.CENTER_CROP);
                cont.addView(purchase.pictures[index % 2], layoutParams);

                // Set the explanatory text
                layoutParams = PurchaseChar.makeLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The text column is aligned to the plate's right, beside the picture.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                RelativeLayout textCont = new RelativeLayout(context);
                cont.addView(textCont, layoutParams);

                // Set the title
                layoutParams = PurchaseChar.makeLayoutParams(purchase.nameWidthPx, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                purchase.nameViews[index % 2] = new TextView(context);
                // Ids 1, 2 and 3 are used by the BELOW rules inside textCont; they only need to be
                // unique among textCont's children, so each page can reuse them.
                purchase.nameViews[index % 2].setId(1);
                purchase.nameViews[index % 2].setGravity(Gravity.CENTER_HORIZONTAL);
                purchase.nameViews[index % 2].setTextSize(TypedValue.COMPLEX_UNIT_SP, purchase.nameTextSize);
                purchase.nameViews[index % 2].setTextColor(0xFF66421F);
                // The text comes from the full index, not from index % 2.
                purchase.nameViews[index % 2].setText(purchase.characterNames[index]);
                textCont.addView(purchase.nameViews[index % 2], layoutParams);

                // Set the explanation
                layoutParams = PurchaseChar.makeLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // BELOW 1 stacks the description under the name.
                layoutParams.addRule(RelativeLayout.BELOW, 1);
                purchase.descViews[index % 2] = new TextView(context);
                purchase.descViews[index % 2].setId(2);
                purchase.descViews[index % 2].setTextSize(TypedValue.COMPLEX_UNIT_SP, purchase.smallTextSize);
                purchase.descViews[index % 2].setTextColor(0xFF66421F);
                purchase.descViews[index % 2].setText(purchase.storyDescriptions[index]);
                textCont.addView(purchase.descViews[index % 2], layoutParams);

                // Purchase button
                layoutParams = PurchaseChar.makeLayoutParams(purchase.buyButtonWidthPx, purchase.buyButtonHeightPx);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // BELOW 2 places the button under the description, finishing the column of name,
                // description and button.
                layoutParams.addRule(RelativeLayout.BELOW, 2);
                purchase.buyButtons[index % 2] = new Button(context);
                purchase.buyButtons[index % 2].setId(3);
                purchase.buyButtons[index % 2].setTextSize(TypedValue.COMPLEX_UNIT_SP, purchase.descTextSize);
                purchase.buyButtons[index % 2].setTextColor(0xFF202020); 
                // refreshButton receives the full index, so the button reflects that character's
                // entry.
                purchase.refreshButton(purchase.buyButtons[index % 2], index);
                purchase.buyButtons[index % 2].setGravity(Gravity.CENTER);
                // Every page shares one listener, which acts on the activity's currentIndex rather
                // than on the button clicked.
                purchase.buyButtons[index % 2].setOnClickListener(purchase.buyButtonListener);
                textCont.addView(purchase.buyButtons[index % 2], layoutParams);

	}
}
