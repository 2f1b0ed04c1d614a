package jp.co.renbezo.nyanlove;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.alnovio.common.GameDataManager;

/**
 * A single item in the save/load slot list. Displays a label,
 * timestamp, optional memo, and thumbnail image.
 */
final class SaveSlotView extends RelativeLayout {
	private TextView title;
	private TextView dateText;
	private TextView memoText;
	private ImageView thumb;
	final SaveListAdapter adapter;

	public SaveSlotView(SaveListAdapter adapter, Context context,
			            int chapter, long savedAt, String memo,
			            int slotType)
	{
		super(context);
		this.adapter = adapter;
		// The thumbnail is a square whose side is currentHeight times scale, so 80 at
		// scale 1.5 gives 120 px.
		android.widget.RelativeLayout.LayoutParams
				thumbParams = new android.widget.RelativeLayout.LayoutParams(
								(int)(adapter.currentHeight * adapter.scale),
								(int)(adapter.currentHeight * adapter.scale));
		LayoutParams titleParams = new RelativeLayout.LayoutParams(
									LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT);
		LayoutParams dateParams = new RelativeLayout.LayoutParams(
									LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT);
		dateParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		LayoutParams memoParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		memoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		memoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT).addRule(RelativeLayout.RIGHT_OF, 3);

		thumb = new ImageView(context);
		thumb.setId(1);
		// Called before addView because it also builds the text area's layout, placed to the right
		// of the thumbnail.
		LayoutParams textParams = loadThumbnail(thumb, chapter);
		addView(thumb, thumbParams);

		RelativeLayout textArea = new RelativeLayout(context);
		textArea.setId(2);
		// Ids 1 to 5 are fixed so update() can find each child again with findViewById.
		addView(textArea, textParams);

		title = new TextView(context);
		title.setId(3);
		setChapterText(title, chapter);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, adapter.textSizeMedium);
		title.setTextColor(0xFF66421F);
		textArea.addView(title, titleParams);

		//Add a label for year/month/day date-time information.
		dateText = new TextView(context);
		dateText.setId(4);
		dateText.setText(adapter.dateFormat.format(savedAt));
		dateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, adapter.textSizeTiny);
		dateText.setTextColor(0xFF66421F);
		dateText.setVisibility(VISIBLE);
		textArea.addView(dateText, dateParams);

		memoText = new TextView(context);
		memoText.setId(5);
		memoText.setText(memo);
		memoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, adapter.textSizeSmall);
		memoText.setTextColor(0xFF66421F);
		memoText.setGravity(Gravity.RIGHT);
		memoText.setVisibility(View.VISIBLE);
		textArea.addView(memoText, memoParams);

		// Check for special case slots, add layout tweaks as necessary
		setupNewSlot(slotType, thumb, title, dateText, memoText);
	}

	/**
	 * Sets up the layout and thumbnail of a save slot.
	 *
	 * @param view the thumbnail view of the slot
	 * @param chapter the chapter of the save, which picks the thumbnail
	 * @return layout parameters for the text area of the slot
	 */
	private LayoutParams loadThumbnail(ImageView view, int chapter) {
		// The text area spans the width left of the thumbnail; width 320 and height 80 at scale
		// 1 give 240 px.
		LayoutParams textParams = new RelativeLayout.LayoutParams(
				(int)((adapter.currentWidth - adapter.currentHeight) * adapter.scale),
				(int)(adapter.textAreaHeight * adapter.scale));
		textParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// The left margin equals the thumbnail side, so the text starts just past the image.
		textParams.setMargins((int)(adapter.currentHeight * adapter.scale), 0, 0, 0);
		byte[] bytes = SaveListAdapter.loadThumbnail(chapter);
		// A missing image only reports an error; the slot keeps its old thumbnail and still
		// returns usable layout.
		if(bytes == null) {
			SaveListAdapter.showImageLoadError(adapter);
		} else {
			Bitmap bitmap = BitmapFactory.decodeByteArray(
							bytes, 0, bytes.length);
			BitmapDrawable drawable = new BitmapDrawable(bitmap);
			view.setImageDrawable(drawable);
			// Clears the drawable's callback once it is set on the view.
			drawable.setCallback(null);
		}
		return textParams;
	}

	/**
	 * This section checks to see if the current save slot is a special
	 * case and changes the appearance of the slot as necessary.
	 *
	 * @param slotType the current slot special case
	 * @param image the view which handles the thumbnail image for this save slot
	 * @param title the view which displays a label for this slot
	 * @param date the view which displays a timestamp for this slot
	 * @param memo the memo connected with the current slot
	 */
	final void setupNewSlot(int slotType, ImageView image, TextView title,
			TextView date, TextView memo) {
		// Type 0 marks the empty "new save" slot; every other type is left unchanged here.
		if(slotType == 0) {
			byte[] bytes = GameDataManager.readFile("stmic001.png");
			// If the icon cannot be read, the slot shows an error and stays as a normal slot.
			if(bytes == null) {
				SaveListAdapter.showImageLoadError(adapter);
			} else {
				// Coerce the byte array into a bitmap, put it in a Drawable
				BitmapDrawable drawable = new BitmapDrawable(
						BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
				image.setImageDrawable(drawable);
				drawable.setCallback(null);
				// Change the view to display a text label, and get rid of the
				// other parts of the view.
				title.setText("\u65b0\u898f\u30bb\u30fc\u30d6\u30c7\u30fc\u30bf");
				// Only the title stays visible; thumbnail, date and memo are hidden.
				image.setVisibility(View.INVISIBLE);
				date.setVisibility(View.INVISIBLE);
				memo.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Gets the text label to go with the populated save slot.
	 * The hundreds of the chapter pick the label format, the rest
	 * is filled into it.
	 *
	 * @param label the text view for the slot
	 * @param chapter the chapter of the save
	 */
	private void setChapterText(TextView label, int chapter) {
		// For 205, labelIndex is 2 and the number shown is 5, filled into chapterLabels[2].
		int labelIndex = (chapter / 100);
		// Chapter 0 uses label 0 as is, with no number formatted into it.
		if(chapter == 0) {
			label.setText(adapter.chapterLabels[0]);
		} else {
			chapter %= 100;
			label.setText(String.format(adapter.chapterLabels[labelIndex], chapter));
		}
	}

	/**
	 * Refreshes the views of this slot with the given save data.
	 *
	 * @param info the save data to show
	 */
	void update(SaveSlotInfo info) {
		ImageView image = (ImageView) findViewById(1);
		LayoutParams textParams = loadThumbnail(image, info.chapter);
		updateViewLayout((RelativeLayout) findViewById(2), textParams);
		TextView label = (TextView) findViewById(3);
		setChapterText(label, info.chapter);
		TextView date = (TextView) findViewById(4);
		date.setText(adapter.dateFormat.format(info.savedAt));
		TextView memo = (TextView) findViewById(5);
		memo.setText(info.title);
		setupNewSlot(info.slot, image, label, date, memo);
		// setupNewSlot never shows views again, so a reused view that was once type 0 has to be
		// made visible here.
		if(info.slot != 0) {
			image.setVisibility(View.VISIBLE);
			date.setVisibility(View.VISIBLE);
			memo.setVisibility(View.VISIBLE);
		}
	}
}
