/*
 * Builds the empty views of one list row: a thumbnail at the left, a container holding a name and
 * a sub label, and a date and a price label placed on the row itself. The row holds no data;
 * OHListAdapter.getView creates it and passes it to the activity's bindRow to be filled. Its sizes
 * come from OHListAdapter's static itemWidth, itemHeight and listWidth and from the owner's scaled
 * text sizes, so those must be set before any row is built.
 */
package jp.co.renbezo.nyanlove;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

final class ItemRowView extends RelativeLayout {
        /**
         * The adapter that created this row; it supplies rowHeight, margin and the scaled text
         * sizes.
         */
        final OHListAdapter owner;
        WeakReference activityRef;
        public ItemRowView(OHListAdapter owner, Context context, WeakReference activityRef) {
		super(context);
                this.owner = owner;

                // Kept as given; the row reads nothing from it here.
                this.activityRef = activityRef;

                // Image layout parameters
                RelativeLayout.LayoutParams thumbLayoutParams =
                        new RelativeLayout.LayoutParams(OHListAdapter.itemWidth, OHListAdapter.itemHeight);

                // The name label has no rules, so it sits at the container's top left.
                RelativeLayout.LayoutParams titleLayoutParams =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                RelativeLayout.LayoutParams subLayoutParams =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The sub label sits at the container's bottom right, away from the name at the
                // top left.
                subLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                subLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                RelativeLayout.LayoutParams iconLayoutParams =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The date label is added to the row, not the container, so it is centered
                // vertically in the whole row.
                iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

                RelativeLayout.LayoutParams priceLayoutParams =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The price label is placed at the row's right edge, centered vertically.
                priceLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                priceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                ImageView thumbView = new ImageView(context);
                // Each child gets its own id, distinct from the other ids set in this row.
                thumbView.setId(0x1000);
                thumbView.setVisibility(View.VISIBLE); 
                // With no rules, the thumbnail sits at the row's top left with the fixed size
                // itemWidth by itemHeight.
                addView(thumbView, thumbLayoutParams);

                RelativeLayout container = null;
                RelativeLayout.LayoutParams layoutParams = null;

                // The container width is what remains of listWidth after the thumbnail and
                // margin. For example, 900 - (200 + 49) = 651. If listWidth is smaller than the
                // sum, the width turns negative and collides with the MATCH_PARENT and
                // WRAP_CONTENT constants.
                layoutParams = new RelativeLayout.LayoutParams( OHListAdapter.listWidth - (OHListAdapter.itemWidth + owner.margin), owner.rowHeight);

                // ALIGN_PARENT_RIGHT pushes the container against the right edge, leaving the
                // thumbnail's width plus margin free on the left.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                container = new RelativeLayout(context);
                // The container's id is set before its children are added; the ids of the children
                // are set apart from it and from one another.
                container.setId(0x04);
                addView(container, layoutParams);

                TextView name = new TextView(context);
                name.setId(0x04001);
                // Text sizes are in SP, so the owner's scale-adjusted values are used as given
                // without a second density conversion.
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, owner.nameSize);
                name.setTextColor(0xFF66421F);
                container.addView(name, titleLayoutParams);

                TextView sub = new TextView(context);
                sub.setId(0x04400);
                sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, owner.subSize);
                sub.setTextColor(0xFF66421F);
                // The sub label gets a half-transparent white background behind its text.
                sub.setBackgroundColor(0x80FFFFFF); 
                container.addView(sub, subLayoutParams);

                TextView date = new TextView(context);
                date.setId(0x04010); 
                date.setTextSize(TypedValue.COMPLEX_UNIT_SP, owner.subSize);
                date.setTextColor(Color.WHITE);
                // The date label uses the subSize text size, like the sub label.
                addView(date, iconLayoutParams);

                TextView price = new TextView(context);
                price.setId(0x04040);
                price.setTextSize(TypedValue.COMPLEX_UNIT_SP, owner.priceSize);
                price.setTextColor(Color.WHITE);
                addView(price, priceLayoutParams);

	}
}
