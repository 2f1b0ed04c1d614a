package jp.co.renbezo.nyanlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import host.Device;
import host.Host;
import host.Launcher;
import jp.co.alnovio.common.GameDataManager;

/** The title's 本編: character select, 前回の続きから, and the save screen (save, load, delete). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Launcher.QUALIFIERS, shadows = Device.ManagedDialogs.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // AdvRun sizes its text from measured glyph bounds
public class SaveScreenTest {
	@Before
	public void setUp() {
		Host.setUp();
	}

	/** The story's menu (a first Menu key may only finish the page's typing), then one of its items. */
	private static void menu(Launcher phone, String item) {
		// Menu is pressed at most three times, until the item shows.
		for (int i = 0; i < 3 && !phone.screen().contains("[" + item + "]"); i++)
			phone.command("menu");
		phone.command("tap " + item);
	}

	/** A row of the save list: a list acts on a tap once the touch's pressed state has passed. */
	private static void row(Launcher phone, String text) {
		phone.command("tap " + text);
		phone.command("wait 100");
	}

	/** The title's 本編, then one of its choices. */
	private static void story(Launcher phone, String choice) {
		// 本編 is tapped by its position on the title.
		phone.command("tapat 400 616");
		phone.command("wait 300");
		phone.command("tap " + choice);
		phone.command("wait 1000");
	}

	/** Taps the story on to its page 2 (a tap while the text still types only finishes the typing). */
	private static void toPage2(Launcher phone) {
		for (int i = 0; i < 3 && AdvRun.page < 2; i++) {
			phone.command("tapat 640 500");
			phone.command("wait 1000");
		}
		assertEquals(2, AdvRun.page);
	}

	@Test
	public void storyStartsSavesLoadsDeletesAndResumes() {
		Launcher phone = Installed.title();
		Installed.playPrologue(phone);
		phone.command("tapat 400 616");
		phone.command("wait 300");
		String screen = phone.screen();
		assertEquals(screen, TextLinkIndex.class, phone.top().getClass());
		assertTrue(screen, screen.contains("[はじめから]\n  [前回の続きから]\n  [ロード]\n"));
		// Exactly one 戻る is on the screen: splitting on it gives one piece more than the matches,
		// here two pieces.
		assertEquals(screen, 1, screen.split("\\[戻る\\]").length - 1);

		// character select: a portrait and はい start route 1's first episode
		phone.command("tap はじめから");
		assertEquals(phone.screen(), ImagesIndex.class, phone.top().getClass());
		// The first portrait is tapped by its position.
		phone.command("tapat 180 330");
		assertTrue(phone.screen(), phone.screen().contains("村主拓馬-本編-を始めます。よろしいですか？"));
		phone.command("tap はい");
		phone.command("wait 1000");
		assertEquals(phone.screen(), AdvRun.class, phone.top().getClass());
		// Route 1's first episode is chapter 101.
		assertEquals(101, AdvRun.chapter);
		assertEquals(1, AdvRun.page);

		// a menu save on page 1, then on to page 2 and out of the app
		menu(phone, "新規セーブ");
		toPage2(phone);
		// Back in the story leaves the app. The restart then proves that the saves reached
		// storage.
		phone.command("back");
		assertTrue(phone.screen(), phone.closed());
		phone = Installed.restart();

		// ロード lists the saves (the prologue's own and the menu's), and a tap resumes page 1
		story(phone, "ロード");
		screen = phone.screen();
		assertEquals(screen, SaveDataManager.class, phone.top().getClass());
		// Under ロード, the prologue's own save is listed first.
		assertTrue(screen, screen.contains("モード:ロード\n  ロード\n  削除\n  プロローグ\n"));
		// (?s) lets .* cross lines. The row shows the episode, a save time as 20yy/MM/DD HH:MM,
		// then page 1's text.
		assertTrue(screen, screen.matches("(?s).*\n  村主1話\n  20\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d\n  拓馬です。よろしく、.*"));
		row(phone, "村主1話");
		phone.command("wait 1000");
		assertEquals(phone.screen(), AdvRun.class, phone.top().getClass());
		assertEquals(101, AdvRun.chapter);
		assertEquals(1, AdvRun.page);

		// on page 2, the options' セーブ: the save screen in save mode
		toPage2(phone);
		menu(phone, "オプション");
		phone.command("tap セーブ");
		screen = phone.screen();
		assertEquals(screen, SaveDataManager.class, phone.top().getClass());
		assertTrue(screen, screen.contains("モード:セーブ\n  セーブ\n  削除\n  新規セーブデータ\n"));
		row(phone, "新規セーブデータ");
		assertTrue(phone.screen(), phone.screen().contains("セーブデータを作成します、よろしいですか？"));
		phone.command("tap はい");
		screen = phone.screen();
		// The new save shows page 2's text, and the page-1 save still shows its own.
		assertTrue(screen, screen.contains("体験版の第１話") && screen.contains("拓馬です。よろしく、"));
		// overwriting the page-1 save with page 2
		row(phone, "拓馬です。よろしく、");
		assertTrue(phone.screen(), phone.screen().contains("セーブデータを上書きします、よろしいですか？"));
		phone.command("tap はい");
		screen = phone.screen();
		assertFalse(screen, screen.contains("拓馬です。よろしく、"));
		// After the overwrite, both saves show page 2: two matches.
		assertEquals(screen, 2, screen.split("体験版の第１話").length - 1);

		// delete one of the two page-2 saves
		phone.command("tap 削除");
		screen = phone.screen();
		// Delete mode has no new-save row.
		assertTrue(screen, screen.contains("モード:削除") && !screen.contains("新規セーブデータ"));
		row(phone, "体験版の第１話");
		assertTrue(phone.screen(), phone.screen().contains("セーブデータを削除します、よろしいですか？"));
		phone.command("tap はい");
		screen = phone.screen();
		assertEquals(screen, 1, screen.split("体験版の第１話").length - 1);
		phone.command("tap 戻る");
		assertEquals(phone.screen(), AdvRun.class, phone.top().getClass());
		phone.command("back");
		assertTrue(phone.screen(), phone.closed());
		phone = Installed.restart();

		// a portrait's touch puts a blank episode in play; いいえ and ﾀｲﾄﾙ leave it unstarted
		story(phone, "はじめから");
		phone.command("tapat 180 330");
		assertEquals(0, AdvRun.page);
		phone.command("tap いいえ");
		// ﾀｲﾄﾙ, in half-width letters, goes from character select back to the title.
		phone.command("tap ﾀｲﾄﾙ");
		assertEquals(phone.screen(), TitleActivity.class, phone.top().getClass());
		// 前回の続きから resumes page 2, where the story was left
		story(phone, "前回の続きから");
		assertEquals(phone.screen(), AdvRun.class, phone.top().getClass());
		assertEquals(101, AdvRun.chapter);
		assertEquals(2, AdvRun.page);
		// Page 2 holds the closing line of the trial's first episode.
		assertTrue(AdvRun.talkBuffer.toString(), AdvRun.talkBuffer.toString().contains("体験版の第１話はここまで。"));
	}

	/** 本編's 前回の続きから and ロード without a save, with only the in-play save, and with a broken in-play save. */
	@Test
	public void storyMenuTellsOfMissingAndBrokenSaves() throws Exception {
		// The prologue is marked as played before the first launch, so 本編's menu is reached
		// without playing it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("prologue", true).commit();
		Launcher phone = Installed.title();
		story(phone, "前回の続きから");
		assertTrue(phone.screen(), phone.screen().contains("セーブデータが見つかりません。"));
		phone.command("tap OK");
		phone.command("tap ロード");
		assertTrue(phone.screen(), phone.screen().contains("セーブデータが見つかりません。"));
		phone.command("tap OK");

		// the in-play save (slot 0) alone is not a save to load
		byte[] save = new byte[893];
		save[0] = 101;
		// Slot 0, the in-play save, is written directly.
		assertTrue(GameDataManager.saveData(false, 0, save));
		phone.command("tap ロード");
		assertTrue(phone.screen(), phone.screen().contains("セーブデータが見つかりません。"));
		phone.command("tap OK");

		// a changed first byte of the file's IV changes the save's first byte, so its checksum fails
		File file = RuntimeEnvironment.getApplication().getFileStreamPath("nyl000.SAV");
		byte[] bytes = Files.readAllBytes(file.toPath());
		bytes[0] ^= 1;
		Files.write(file.toPath(), bytes);
		phone.command("tap 前回の続きから");
		// A broken save leaves 本編's menu in front with an error; the story does not start.
		assertEquals(phone.screen(), TextLinkIndex.class, phone.top().getClass());
		assertTrue(phone.screen(), phone.screen().contains("セーブデータが壊れています。"));
	}
}
