package jp.co.renbezo.nyanlove;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Billing;
import host.Device;
import host.Host;
import host.Launcher;
import jp.co.alnovio.common.FaChgPath;
import jp.co.alnovio.common.FileAdmin;
import jp.co.alnovio.common.GameDataManager;

/** File management (Option's ファイル管理): update check, storage check and move, server backup and restore. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Launcher.QUALIFIERS, shadows = Device.ManagedDialogs.class)
public class FileAdminTest {
	@Before
	public void setUp() {
		Host.setUp();
	}

	/** From the title: オプション, then ファイル管理. */
	private static void fileAdmin(Launcher phone) {
		// オプション is tapped by its position on the title.
		phone.command("tapat 880 616");
		phone.command("wait 300");
		phone.command("tap ファイル管理");
		assertEquals(phone.screen(), FileAdmin.class, phone.top().getClass());
	}

	/** Taps a row of a list; it acts once its pressed state has passed. */
	private static void row(Launcher phone, String text) {
		phone.command("tap " + text);
		phone.command("wait 200");
	}

	/** Waits until the screen shows the text. */
	private static void await(Launcher phone, String text) {
		// This waits at most 60 times 500 ms. The final assert then fails with the screen shown.
		for (int i = 0; i < 60 && !phone.screen().contains(text); i++) phone.command("wait 500");
		assertTrue(phone.screen(), phone.screen().contains(text));
	}

	/** ファイル管理's 更新チェック with voices, until the title shows again. */
	private static void updateCheck(Launcher phone) {
		row(phone, "更新チェック");
		phone.command("tap ボイスありデータをチェック");
		// A Movie that starts after the update is skipped by a tap at the centre. Anything else is
		// waited for, for 60 rounds at most.
		for (int i = 0; i < 60 && !(phone.top() instanceof TitleActivity); i++) phone.command(phone.top() instanceof Movie ? "tapat 640 360" : "wait 500");
		assertEquals(phone.screen(), TitleActivity.class, phone.top().getClass());
	}

	@Test
	public void updateCheckAndStorageCheck() {
		Launcher phone = Installed.title();
		fileAdmin(phone);
		row(phone, "サーバーへのバックアップ保存");
		// Without a route purchase, both backup rows refuse with the buyer-only notice.
		assertTrue(phone.screen(), phone.screen().contains("シナリオ購入者専用の機能となります。"));
		phone.command("tap OK");
		row(phone, "サーバーからのバックアップ読込み");
		assertTrue(phone.screen(), phone.screen().contains("シナリオ購入者専用の機能となります。"));
		phone.command("tap OK");

		// unchanged on the server: back to the title at once; changed: that file is downloaded
		byte[] banned = GameDataManager.readFile("nameban.txt");
		updateCheck(phone);
		assertArrayEquals(banned, GameDataManager.readFile("nameban.txt"));
		byte[] changed = "ばか\nあほ\n".getBytes(StandardCharsets.UTF_8);
		Host.server().changeFile("nameban.txt", changed);
		fileAdmin(phone);
		updateCheck(phone);
		assertArrayEquals(changed, GameDataManager.readFile("nameban.txt"));

		fileAdmin(phone);
		row(phone, "データ格納先の変更・確認");
		assertEquals(phone.screen(), FaChgPath.class, phone.top().getClass());
		row(phone, "（現在の格納先）");
		phone.command("tap OK");
		await(phone, "確認完了");
		phone.command("tap OK");
		assertEquals(phone.screen(), TitleActivity.class, phone.top().getClass());
		assertArrayEquals(changed, GameDataManager.readFile("nameban.txt"));

		// with the data folder gone the check still ends, and tells of the files it cannot read
		fileAdmin(phone);
		row(phone, "データ格納先の変更・確認");
		// The data folder is renamed while FaChgPath is already open, so the check that follows
		// finds no game files.
		assertTrue(new File(GameDataManager.dataDir + "data").renameTo(new File(GameDataManager.dataDir + "data.old")));
		row(phone, "（現在の格納先）");
		phone.command("tap OK");
		await(phone, "読み出せないファイルがありました。");
	}

	@Test
	public void moveToASecondStorageCard() throws Exception {
		Installed.title();
		// Slot 1 is saved before the card exists, so the move has a save to carry. 893 bytes is
		// the save size used in all these tests.
		assertTrue(GameDataManager.saveData(true, 1, new byte[893]));
		File card = Device.addSecondStorage();
		// the phone is switched off and on: the app's new process finds the card among the storage roots
		GameDataManager.dataDir = null;
		Launcher phone = Installed.restart();
		// the card already holds a save 2 that is longer but begins the same: this one goes to the next free number
		assertTrue(GameDataManager.saveData(true, 2, new byte[893]));
		byte[] two = Files.readAllBytes(new File(GameDataManager.dataDir + "nyl002.SAV").toPath());
		File onCard = new File(card, "jp.co.renbezo.nyanlove/nyl002.SAV");
		onCard.getParentFile().mkdirs();
		// This copy is 16 bytes longer than save 2 and equal at the start. Only a comparison of
		// the whole file tells the two apart.
		Files.write(onCard.toPath(), Arrays.copyOf(two, two.length + 16));
		fileAdmin(phone);
		row(phone, "データ格納先の変更・確認");
		row(phone, card.getPath());
		phone.command("tap OK");
		await(phone, "移動完了");
		phone.command("tap OK");
		assertTrue(GameDataManager.dataDir, GameDataManager.dataDir.startsWith(card.getPath()));
		assertTrue(GameDataManager.readFile("stmbg011.jpg") != null);
		assertTrue(GameDataManager.loadData(true, 1) != null);
		// The moved save 2 lands, byte for byte, as number 3.
		assertArrayEquals(two, Files.readAllBytes(new File(card, "jp.co.renbezo.nyanlove/nyl003.SAV").toPath()));
	}

	@Test
	public void routeBuyerBacksUpAndRestoresASave() {
		// The purchase is recorded before the app starts, so the backup rows do not refuse with
		// the buyer-only notice.
		Billing.recordPurchase("nyanlove_story_takuma");
		Launcher phone = Installed.title();
		byte[] save = new byte[893];
		// Setting the first byte to 101 makes the save differ from all zeros, so the comparison
		// after the restore checks real content.
		save[0] = 101;
		assertTrue(GameDataManager.saveData(false, 1, save));
		fileAdmin(phone);
		row(phone, "サーバーへのバックアップ保存");
		phone.command("tap 接続");
		await(phone, "保存できました。");
		phone.command("tap OK");

		// Slot 1 is deleted first, so loadData can only return the bytes that the restore brought
		// back.
		assertTrue(GameDataManager.deleteSaveData(false, 1));
		row(phone, "サーバーからのバックアップ読込み");
		phone.command("tap 接続");
		await(phone, "保存できました。");
		assertArrayEquals(save, GameDataManager.loadData(false, 1));
	}
}
