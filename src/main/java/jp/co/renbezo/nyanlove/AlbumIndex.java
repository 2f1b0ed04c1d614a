/*
 * Shows the outfit album as lists of thumbnails, one list per category label, and displays a
 * chosen page full screen over the list. loadItems fills each list and uses isPageUnlocked to turn
 * a category and page into a bonus flag number; pages whose flag is not set get a placeholder
 * thumbnail. onItemSelected loads the page picture into an overlay and starts a fade. run() drives
 * the fade, reposting itself on m_handler every frameDelay ms and moving m_state between idle,
 * fading in, shown, fading out and swapping. The back key fades a shown picture out; otherwise it
 * closes a panel or returns to the main screen.
 */
package jp.co.renbezo.nyanlove;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import jp.co.alnovio.common.GameDataManager;

public class AlbumIndex extends OHListActivity implements Runnable {

	/**
	 * Full-screen view that holds the selected picture; its alpha follows m_alpha on every frame.
	 */
	ImageView m_overlayImage;

	RelativeLayout m_indexLayout;
	/**
	 * Current overlay alpha, kept within 0..255 by run(); it is 0 while idle and 255 once shown.
	 */
	int m_alpha;
	int m_pendingIndex;

	String[] m_albumNames;
	/**
	 * Page count per category, taken from GameDataManager.dressCounts in onCreate; isPageUnlocked
	 * adds these up to offset page numbers.
	 */
	private int[] m_pageCounts;

	/**
	 * Created in onCreate; run() is posted to it for every animation frame.
	 */
	Handler m_handler;

	/**
	 * Values for m_state. Only idle accepts a new selection, and only shown lets the back key
	 * start a fade-out.
	 */
	private final int stateIdle = 0;
	private final int stateShown = 1;
	private final int stateFadingIn = 2;
	private final int stateFadingOut = 3;
	private final int stateSwapping = 4;

	private final int wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT;
	private final int matchParent = ViewGroup.LayoutParams.FILL_PARENT;

	private final String backgroundImageName = "stmbg011.jpg";
	private final String albumTitle = "アルバム";
	private final String unviewedLabel = "未閲覧";
	private final String unviewedThumb = "stmal9999.png";
	private final String marker = "●";

	private final int dimColor = 0x80808080;
	private final int overlayColor = 0x80ffffff;

	/**
	 * Milliseconds between animation frames; at 50 alpha per frame a full fade takes six frames,
	 * about 150 ms.
	 */
	private final int frameDelay = 25;

	int m_state = stateIdle;
	/**
	 * Holds the next picture during a swap; run() moves its drawable into m_overlayImage once the
	 * current picture has faded out.
	 */
	ImageView m_nextImage;
	/**
	 * Set on the first selection; onRestart closes the screen while this is still false.
	 */
	private boolean m_picked = false;

	public AlbumIndex() {
		super();
	}

	// バイト列から画像を作ってビューに設定する
	static void setImageBytes(ImageView view, byte[] bytes) {
		// Null bytes, or bytes BitmapFactory cannot decode, leave the view's current image
		// unchanged.
		if (bytes != null) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			if (bitmap != null) {
				BitmapDrawable drawable = new BitmapDrawable(bitmap);
				view.setImageDrawable(drawable);
				drawable.setCallback(null);
			}
		}
	}

	/**
	 * Turns a category index and a 1-based page number into a global bonus flag number. When the
	 * last label is "その他", every category above 0 is shifted past the last category's pages.
	 * Categories above 1 also add the counts of categories 1 to categoryIndex-1. Example with
	 * counts {5, 4, 6, 3} and "その他" last: category 2, page 2 gives 2 + 3 = 5, then 5 + 4 = 9, so
	 * flag 9 is checked. Category 0 is never shifted.
	 */
	private boolean isPageUnlocked(int categoryIndex, int pageNum) {
		String lastOutfitName = GameDataManager.dressLabels[GameDataManager.dressLabels.length - 1];
		if (categoryIndex > 0 && lastOutfitName.equals("その他")) {
			pageNum += m_pageCounts[m_pageCounts.length - 1];
		}
		if (categoryIndex > 1) {
			int sum = pageNum;
			for (int i = 2; i <= categoryIndex; i++) {
				sum += m_pageCounts[i - 1];
			}
			pageNum = sum;
		}
		return GameDataManager.hasBonusFlag(pageNum);
	}

	/**
	 * Only view id 16385 gets text, the item title; any other id returns null.
	 */
	@Override
	protected final String getCellText(int position, int viewId, ListItem item) {
		String text = null;
		switch (viewId)
		{
		// タイトル文字列
		case 16385:
			text = item.title;
			break;
		}
		return text;
	}

	@Override
	protected final void loadItems(int listIndex, List itemList) {
		String defaultOutfit = GameDataManager.dressLabels[GameDataManager.dressLabels.length - 1];
		// List index n is category n+1, so m_pageCounts is indexed one ahead of the list.
		int categoryIndex = listIndex + 1;

		// 最後のカテゴリが「その他」のとき、最後のカテゴリは先頭として数える
		if (categoryIndex >= m_pageCounts.length && defaultOutfit.equals("その他")) {
			// Example with four counts: list index 3 gives category 4, which is out of range, so
			// with "その他" last it becomes category 0 and its pages take the lowest flag numbers.
			categoryIndex = 0;
		}

		int pageCount = GameDataManager.dressGroups[listIndex].length;

		for (int i = 0; i < pageCount; i++) {
			ListItem item = new ListItem();

			int pageNum = i + 1;
			// Locked pages are still listed, with the placeholder image and label, so each list
			// position still matches itemIndex in onItemSelected.
			if (isPageUnlocked(categoryIndex, pageNum)) {
				item.data = GameDataManager.readFile(GameDataManager.dressGroups[listIndex][i].image);
				item.title = GameDataManager.dressGroups[listIndex][i].name;
			} else {
				item.data = GameDataManager.readFile(unviewedThumb);
				item.title = unviewedLabel;
			}

			item.index = 0;
			// count stores the page's position within its group; index is always 0.
			item.count = i;
			itemList.add(item);
		}
	}

	@Override
	protected final byte[] getImageBytes(ListItem item) {
		return item.data;
	}

	@Override
	protected final void onItemSelected(int listIndex, int itemIndex, ListItem item) {
		// Selections made during a fade, during a swap or while a picture is shown are ignored.
		if (m_state != stateIdle)
			return;

		// Set even when the page turns out to be locked, which keeps onRestart from closing the
		// screen.
		m_picked = true;

		int categoryIndex = listIndex + 1;

		String defaultOutfit = GameDataManager.dressLabels[GameDataManager.dressLabels.length - 1];
		if (categoryIndex >= m_pageCounts.length && defaultOutfit.equals("その他")) {
			categoryIndex = 0;
		}

		int pageNum = itemIndex + 1;

		// A locked page does nothing; for an unlocked page only the first comma-separated name in
		// fileName is loaded.
		if (isPageUnlocked(categoryIndex, pageNum)) {
				String[] assets = GameDataManager.dressGroups[listIndex][itemIndex].fileName.split(",");
				if (!AdvRun.loadPicture(m_overlayImage, assets[0])) {
					// If the picture cannot be loaded, dialog 7 is shown and the state stays idle.
					showDialog(7);
				} else {
					m_overlayImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
					// m_alpha is 0 here, so the overlay starts transparent and run() raises it.
					m_overlayImage.setAlpha(m_alpha);
					m_overlayImage.setVisibility(View.VISIBLE);
					m_state = stateFadingIn;
					m_handler.postDelayed(this, frameDelay);
				}
		}
	}

	/*
	 * 戻るキーは ACTION_UP のみで処理する
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the release of the back key is acted on, so one press triggers one action.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (m_state == stateShown) {
					m_state = stateFadingOut;
					m_handler.postDelayed(this, frameDelay);
					return true;
				} else {
					// Outside the shown state, including mid-fade, an open panel is closed first;
					// only when no panel is open does the screen return to the main menu.
					if (tabBar.dismissPanel()) {
						return true;
					}
					returnToMain();
				}
			}
		}
		// Back key events, both down and up, return false without reaching super, so the default
		// back handling never runs; all other keys go to super.
		return event.getKeyCode() != KeyEvent.KEYCODE_BACK && super.dispatchKeyEvent(event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 背景
		setBackgroundImage(backgroundImageName);
		// タイトル文字列設定
		setTitleText(albumTitle);

		// The catalog is loaded before the page counts and attachList, which read it.
		GameDataManager.loadCatalog();

		// Page counts are taken only when none are set yet.
		if (m_pageCounts == null || m_pageCounts.length <= 0)
			m_pageCounts = GameDataManager.dressCounts;

		attachList(GameDataManager.dressLabels);

		m_handler = new Handler();
		m_alpha = 0;

		RelativeLayout.LayoutParams params;

		params = new RelativeLayout.LayoutParams(matchParent, matchParent);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		// m_nextImage is added before m_overlayImage, so within the RelativeLayout the overlay is
		// drawn on top of it.
		m_nextImage = new ImageView(getApplicationContext());
		m_nextImage.setBackgroundColor(Color.TRANSPARENT);
		m_nextImage.setVisibility(View.INVISIBLE);
		rootLayout.addView(m_nextImage, params);

		m_overlayImage = new ImageView(getApplicationContext());
		m_overlayImage.setBackgroundColor(Color.TRANSPARENT);
		// Touches on the shown picture go to AlbumSlideListener.
		m_overlayImage.setOnTouchListener(new AlbumSlideListener(this));
		m_overlayImage.setVisibility(View.INVISIBLE);
		rootLayout.addView(m_overlayImage, params);

		params = new RelativeLayout.LayoutParams(wrapContent, wrapContent);
		// align index to the bottom
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Stays invisible until a fade-in completes and m_albumNames holds at least one name.
		m_indexLayout = new RelativeLayout(getApplicationContext());
		m_indexLayout.setVisibility(View.INVISIBLE);
		rootLayout.addView(m_indexLayout, params);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Returning to this screen without having picked any page ends it with RESULT_OK.
		if (!m_picked) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Advances one animation frame. Example fade-in: 0, 50, 100, 150, 200, 250, then 300 is
	 * clamped to 255 and the state becomes shown on the sixth frame. A fade-out runs from 255 down
	 * to 5, then -45 becomes 0 and the overlay is hidden.
	 */
	public void run() {

		if (m_state == stateFadingIn) {
			// fading-in an image
			m_alpha += 50;
			if (m_alpha > 255) {
				m_alpha = 255;
				m_state = stateShown;
				if (m_albumNames != null && m_albumNames.length > 0) {
					m_indexLayout.setVisibility(View.VISIBLE);
				}
				// Once the state is shown or idle, the check at the end posts no more frames;
				// removeCallbacks also drops any frame still queued.
				m_handler.removeCallbacks(this);
			}
		} else if (m_state == stateFadingOut) {
			// fading-out an image
			m_alpha -= 50;
			if (m_alpha < 0) {
				m_alpha = 0;
				m_pendingIndex = 0;
				m_overlayImage.setVisibility(View.INVISIBLE);
				m_state = stateIdle;
				m_handler.removeCallbacks(this);
			}
		} else if (m_state == stateSwapping) {
			// fading-out the current image
			m_alpha -= 50;
			if (m_alpha < 0) {
				// The old bitmap is recycled only after the overlay has taken the new drawable, so
				// the overlay no longer shows it.
				BitmapDrawable currentDrawable = (BitmapDrawable) m_overlayImage
						.getDrawable();
				m_overlayImage.setImageDrawable(m_nextImage.getDrawable());
				if (currentDrawable != null) {
					Bitmap bitmap = currentDrawable.getBitmap();
					if (bitmap != null) {
						bitmap.recycle();
					}
				}
				// The swap ends fully opaque, with no fade-in of the new picture.
				m_alpha = 255;
				m_nextImage.setVisibility(View.INVISIBLE);
				m_state = stateShown;
				m_handler.removeCallbacks(this);
			}
		}
		m_overlayImage.setAlpha(m_alpha);
		// Only a fade or a swap in progress posts the next frame.
		if (m_state != stateIdle && m_state != stateShown)
			m_handler.postDelayed(this, frameDelay);
	}
}
