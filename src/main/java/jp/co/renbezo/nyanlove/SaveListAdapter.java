/*
 * Feeds SaveSlotInfo entries to a list as SaveSlotView rows, and reuses a recycled row by updating
 * it with the new entry. The constructor reads display metrics through the static activityRef, so
 * that reference must hold a live Activity before any adapter is built. The same reference parents
 * the image-load error dialog, and dismissing that dialog finishes that activity. Layout sizes
 * start from fixed base values, and text sizes come from the screen scale.
 */
package jp.co.renbezo.nyanlove;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.List;

import jp.co.alnovio.common.GameDataManager;

/**
 * Adapter for the save slot list. Text sizes are derived from GameDataManager.screenScale and the
 * display's scaled density.
 */
public final class SaveListAdapter extends BaseAdapter {
    int currentWidth;
    int currentHeight;
    int textAreaHeight;
    private float textSizeLarge;
    float textSizeMedium;
    float textSizeSmall;
    float textSizeTiny;
    /**
     * Weak, so holding it here does not keep the activity from being collected.
     */
    public static WeakReference activityRef;
    private final int matchParentSize;
    private final int wrapContentSize;
    private final int baseWidth;
    private final int baseHeight;
    private final int baseTextAreaHeight;
    final SimpleDateFormat dateFormat;
    private List saves;
    private final String imageNameFormat;
    private final String defaultImageName;
    private Context context;
    final String[] chapterLabels;
    float scale;
    private final String newSaveLabel;
    private final int textPadding;
    private final int dimColor;

    /**
     * Text size is base times scale divided by scaledDensity. For example, 42 times 1.5 divided
     * by 2.0 gives 31.5.
     */
    public SaveListAdapter(Context context, List saves) {
        matchParentSize = ViewGroup.LayoutParams.MATCH_PARENT;
        wrapContentSize = ViewGroup.LayoutParams.WRAP_CONTENT;
        baseWidth = 864;
        baseHeight = 207;
        baseTextAreaHeight = 147;
        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        imageNameFormat = "stmic%02d0.png";
        defaultImageName = "stmic001.png";
        chapterLabels = new String[] { "プロローグ", "村主%d話", "夏目%d話", "冨士本%d話", "河原%d話", "西條%d話" };
        // Read once here, so later changes to screenScale do not affect an adapter that already
        // exists.
        scale = GameDataManager.screenScale;
        newSaveLabel = "新規セーブデータ";
        textPadding = 1;
        dimColor = 0xFF66421F;

        this.context = context;
        this.saves = saves;

        DisplayMetrics metrics = new DisplayMetrics();
        Activity activity = (Activity) activityRef.get();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        float scaledDensity = metrics.scaledDensity;

        currentWidth = baseWidth;
        currentHeight = baseHeight;
        textAreaHeight = baseTextAreaHeight;

        textSizeLarge = (42f * scale) / scaledDensity;
        textSizeMedium = (38f * scale) / scaledDensity;
        textSizeSmall = (34f * scale) / scaledDensity;
        textSizeTiny = (28f * scale) / scaledDensity;
    }

    // Thumbnail image for a chapter; chapter 0 uses the default image.
    static byte[] loadThumbnail(int index) {
        // Thumbnails are grouped by hundreds: index 305 gives group 3 and the name stmic030.png,
        // index 1234 gives stmic120.png, and any index from -99 to 99 falls in group 0 and gets
        // the default image.
        int group = index / 100;
        return GameDataManager.readFile(group == 0 ? "stmic001.png"
                : String.format("stmic%02d0.png", Integer.valueOf(group)));
    }

    // Tells the user to run the update check, then closes the activity.
    static void showImageLoadError(SaveListAdapter adapter) {
        AlertDialog.Builder builder = new AlertDialog.Builder((Activity) activityRef.get());
        builder.setMessage("\u753b\u50cf\u304c\u8aad\u307f\u8fbc\u3081\u307e\u305b\u3093\u3002\n\u30aa\u30d7\u30b7\u30e7\u30f3\u753b\u9762\u3088\u308a\u300c\u66f4\u65b0\u30c1\u30a7\u30c3\u30af\u300d\u3092\u884c\u306a\u3063\u3066\u4e0b\u3055\u3044\u3002");
        AlertDialog dialog = builder.create();
        // The adapter passed in only reaches the listener's field; dismissing the dialog finishes
        // the activity taken from activityRef.
        dialog.setOnDismissListener(new SaveListDismissListener(adapter));
        dialog.show();
    }

    @Override
    public final int getCount() {
        return saves.size();
    }

    @Override
    public final Object getItem(int index) {
        return saves.get(index);
    }

    @Override
    public final long getItemId(int index) {
        // Row ids are just positions, so an entry's id changes if entries before it are inserted
        // or removed.
        return index;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup viewGroup) {
        SaveSlotInfo item = (SaveSlotInfo) saves.get(position);

        SaveSlotView view;
        // A recycled row is cast to SaveSlotView and refreshed in place; a new row is built from
        // the entry's chapter, save time, title and slot.
        if (convertView != null) {
            view = (SaveSlotView) convertView;
            view.update(item);
        } else {
            view = new SaveSlotView(this, context, item.chapter, item.savedAt, item.title, item.slot);
        }

        return view;
    }
}
