package jp.co.renbezo.nyanlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;

import host.Device;
import host.Host;
import host.Launcher;

/** New game: the names typed on NewGameActivity are checked, confirmed and then stand in the prologue's text. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Launcher.QUALIFIERS, shadows = Device.ManagedDialogs.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // AdvRun sizes its text from measured glyph bounds
public class NewGameTest {
	@Before
	public void setUp() {
		Host.setUp();
	}

	@Test
	public void typedNamesAreCheckedAndPlayedInThePrologue() {
		Launcher phone = Installed.title();
		phone.command("tapat 160 616"); // はじめから
		phone.command("wait 500");
		assertEquals(phone.screen(), NewGameActivity.class, phone.top().getClass());

		// Each rule of the name check has its dialog: ASCII letters, an empty name, a banned word of nameban.txt.
		refused(phone, "ab", "未入力及び半角文字とスペースは名前に使用できません");
		// An empty name gets the same dialog as ASCII letters.
		refused(phone, "", "未入力及び半角文字とスペースは名前に使用できません");
		refused(phone, "ばか", "この名前は使用できません"); // the first word of the list
		assertTrue(phone.screen(), phone.screen().contains("[input: ]")); // the banned word is cleared

		phone.command("type 山田");
		phone.command("tapat 910 350"); // the given-name field
		phone.command("type 花子");
		phone.command("tapat 770 446");
		assertTrue(phone.screen(), phone.screen().contains("氏名は『山田 花子』 でよろしいですか？"));
		phone.command("tap はい");
		phone.command("wait 3000");
		assertEquals(phone.screen(), AdvRun.class, phone.top().getClass());
		// The prologue is chapter 1.
		assertEquals(1, AdvRun.chapter);

		// The first page names the player: the backlog shows it as read.
		phone.command("menu");
		phone.command("tap シナリオ履歴");
		// In the story text the names join without a space, unlike the 『山田 花子』 of the confirm
		// dialog.
		assertTrue(phone.screen(), phone.screen().contains("春の朝、山田花子は猫カフェの扉を開けた。"));
	}

	/** A nameban.txt whose last word has no comma after it: each of its words is refused, other names go on. */
	@Test
	public void bannedWordsNeedNoTrailingComma() {
		// The list is changed on the server before the first launch, so this list is the one
		// downloaded.
		Host.server().changeFile("nameban.txt", "ばか,あほ".getBytes(StandardCharsets.UTF_8));
		Launcher phone = Installed.title();
		phone.command("tapat 160 616"); // はじめから
		phone.command("wait 500");
		refused(phone, "ばか", "この名前は使用できません");
		refused(phone, "あほ", "この名前は使用できません");
		phone.command("type 山田");
		phone.command("tapat 770 446");
		// Only the surname was typed, so the given name stays at its default, ほのか.
		assertTrue(phone.screen(), phone.screen().contains("氏名は『山田 ほのか』 でよろしいですか？"));
	}

	/**
	 * Types the name and submits it, expects the dialog with that message, and closes it with はい.
	 */
	private static void refused(Launcher phone, String name, String message) {
		phone.command("type " + name);
		phone.command("tapat 770 446"); // はじめから
		String screen = phone.screen();
		// "-- window 1" is the dialog standing over the activity.
		assertTrue(screen, screen.contains("-- window 1") && screen.contains(message));
		phone.command("tap はい");
	}
}
