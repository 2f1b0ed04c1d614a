/*
 * Supplies list rows for OHListActivity: getView creates an ItemRowView when no view is recycled
 * and hands each row to the activity's bindRow with its item. The constructor turns fixed pixel
 * sizes into screen sizes with GameDataManager.screenScale and, for text, divides by the display's
 * scaledDensity so the sizes can be given in SP. The static fields hold the activity reference and
 * the row geometry shared with ItemRowView and TabBar.
 */
package jp.co.renbezo.nyanlove;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.alnovio.common.GameDataManager;

/**
 * Adapter of the list screens' ListItem rows; the static fields are shared by every instance and by
 * ItemRowView, so they must be set before the first row is built.
 */
final class OHListAdapter extends BaseAdapter {
        /**
         * Read in the constructor and in getView; it must point to an OHListActivity before the
         * first adapter is created, or the constructor fails.
         */
        public static WeakReference activityRef;
        public static int itemWidth;
        public static int itemHeight;
        /**
         * Stays 0 until TabBar.refresh assigns it from the activity's content and sidebar widths.
         */
        public static int listWidth;
        public static boolean enabled;
        private Context context;
        private List items;
        private final int matchParent;
        private final int wrapContent;
        private final int innerPadding; 
        private final int thumbHeight;
        private final int iconSize;
        private final int iconMargin;
        private float scale;
        private final int fillColor;
        private final int textColor;
        int rowHeight;
        int margin;
        private float titleSize;   // SP size (scale-adjusted)
        float nameSize;    // SP size (scale-adjusted)
        float subSize;    // SP size (scale-adjusted)
        float priceSize;   // SP size (scale-adjusted)
        static {
                itemWidth = 0;
                itemHeight = 0;
                listWidth = 0;
                enabled = false;
        }

        {
                // Size
                matchParent = ViewGroup.LayoutParams.MATCH_PARENT;
                wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT;
                innerPadding = 98;
                thumbHeight = 147;
                iconSize = 22;
                iconMargin = 33;
                // Read once per adapter, so a later change of screenScale only affects adapters
                // created after it.
                scale = GameDataManager.screenScale;
                
                // Color
                fillColor = Color.WHITE;
                textColor = 0xFF66421F;
        }

        public OHListAdapter(Context context, List items) {
                this.context = context; 
                this.items = items; 

                DisplayMetrics metrics = new DisplayMetrics();
                ((OHListActivity)activityRef.get()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                float density = metrics.scaledDensity;

                // Sizes are truncated to whole pixels. For example, scale 1.5 gives rowHeight 147
                // × 1.5 = 220.5 → 220 and margin 33 × 1.5 = 49.5 → 49.
                rowHeight = (int)(thumbHeight * scale);
                margin = (int)(iconMargin * scale);
                titleSize = (42.0f * scale) / density;
                // Pixel size over scaledDensity gives SP. For example, 38 × 1.5 / 2.0 = 28.5 sp,
                // which is drawn again as 57 px.
                nameSize = (38.0f * scale) / density;
                subSize = (34.0f * scale) / density;
                priceSize = (28.0f * scale) / density;
        }

        @Override
        public final int getCount() {
                return items.size();
        }

        @Override
        public final Object getItem(int position) {
                return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
                // The position doubles as the id, so ids only stay stable while the list is not
                // reordered.
                return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
                // A recycled convertView is reused as it is, on the basis that this adapter only
                // ever returns ItemRowView rows.
                if (convertView == null) {
                        // Row layout
                        convertView = new ItemRowView(this, context, activityRef);
                }

                OHListActivity owner = (OHListActivity)activityRef.get();
                // If the activity is gone, the row is returned without being bound and keeps
                // whatever it showed before.
                if (owner != null) {
                        // Every element of items must be a ListItem, or this cast throws.
                        owner.bindRow(convertView, position, (ListItem)items.get(position));
                }

                return convertView;
        }
}
