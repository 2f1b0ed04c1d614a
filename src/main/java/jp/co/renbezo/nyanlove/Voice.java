/*
 * Voice list screen built on OHListActivity: for the chosen album group it fills ListItems from
 * GameDataManager, each with the shared icon image, the title, an unlock state and its position.
 * Cells get text by view id, and selecting an item either plays the voice or shows a dialog
 * explaining why it cannot. Playback is stopped on selection and when the group changes.
 * actionTaken records that the user did something, so onRestart closes the screen with RESULT_OK
 * only when nothing was done.
 */
package jp.co.renbezo.nyanlove;

import android.app.Dialog;
import android.os.Bundle;

import java.util.List;

import jp.co.alnovio.common.GameDataManager;

public class Voice extends OHListActivity {

	/*
	 * Const
	 */
	private final String listTitle = "ボイスリスト";
	private final String[] statusLabels = new String[]{"", "未入手"};
	private final String backgroundImageName = "stmbg011.jpg";
	private final String voiceImageName = "stmvl.png";

	/*
	 * Instance
	 */
	private int currentGroup;

	boolean actionTaken = false;

	/**
	 * Lets other classes mark the screen as acted upon so onRestart keeps it open.
	 */
	static void onClosing(Voice voice) {
		voice.actionTaken = true;
	}

	@Override
	protected final byte[] getImageBytes(ListItem ss) {
		return ss.data;
	}

	@Override
	protected final String getCellText(int position, int viewId, ListItem ss) {
		String res = null;
		switch (viewId) {
			case 16385:
				// サブテキスト
				res = ss.title;
				break;
			case 17408:
				// 入手状態
				res = ss.index < 0 ? statusLabels[1] : statusLabels[0];
				break;
		}
		return res;
	}

	@Override
	protected final void loadItems(int group, List result) {
		// currentGroup starts at 0, so the first load of group 0 does not stop playback.
		if (currentGroup != group) GameDataManager.stopVoice();
		int entryCount = GameDataManager.albums[group].length;
		for (int i = 0; i < entryCount; i++) {
			final ListItem ss = new ListItem();

			// イメージロード
			byte[] imgBytes = GameDataManager.readFile(voiceImageName);
			if (imgBytes == null) {
				showDialog(7);
				return;
			}
			ss.data = imgBytes;
			ss.title = GameDataManager.albums[group][i].title;
			// This state drives onItemSelected: negative means locked, 0 means the data must be
			// downloaded, positive means playable.
			ss.index = GameDataManager.checkUnlocked(GameDataManager.albums[group][i].id);
			ss.count = i;
			result.add(ss);
		}
		currentGroup = group;
	}

	@Override
	protected final void onItemSelected(int group, int index, ListItem ss) {
		actionTaken = true;
		GameDataManager.stopVoice();
		if (ss == null) return;
		if (ss.index < 0) {
			// 購入していない
			showDialog(index < 4 ? 120005 : 120003);
		} else if (ss.index == 0) {
			// ダウンロードが必要
			showDialog(120004);
		} else {
			// 再生
			GameDataManager.playVoice(GameDataManager.albums[group][index].fileName);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Init
		super.onCreate(savedInstanceState);
		setBackgroundImage(backgroundImageName);
		setTitleText(listTitle);

		// Catalog
		GameDataManager.loadCatalog();
		attachList(GameDataManager.albumLabels);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
			case 120001:
				// ファイル読み込みエラー
				result = new VoiceFileErrorDialog(this, "ファイルが読み込めません。\nオプション画面より「ファイル管理⇒ゲームデータの更新」を行なって下さい。", "OK").show(this);
				break;
			case 120002:
				// 不明なエラー
				result = new VoiceUnknownErrorDialog(this).show(this, "UnknownError", "OK", null, false);
				break;
			case 120003:
				// 特典コード未入手
				result = new VoiceNoBonusCodeDialog(this).show(this, "キャンペーン等で特典コードを入手してください。", "OK", null, false);
				break;
			case 120004:
				// 未ダウンロード
				result = new VoiceNotDownloadedDialog(this).show(this, "こちらのボイスは、シナリオデータをDLしていただくと再生が可能になります。\nお手数ですが、シナリオデータをDLしてください。", "OK", null, false);
				break;
			case 120005:
				// 未購入
				result = new VoiceNotPurchasedDialog(this).show(this, "キャラクター本編をご購入いただくと\n解禁されるおまけボイスです。", "OK", null, false);
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Without a selection or onClosing since the screen was created, returning to it closes it
		// with RESULT_OK.
		if (!actionTaken) {
			setResult(RESULT_OK);
			finish();
		}
	}

}
