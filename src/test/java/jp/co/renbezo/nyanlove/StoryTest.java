package jp.co.renbezo.nyanlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import host.Device;
import host.Host;
import host.Launcher;

/** The story engine (AdvRun): the prologue's choice, auto advance, the backlog and its end; a route's trial episode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Launcher.QUALIFIERS, shadows = Device.ManagedDialogs.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // AdvRun sizes its text from measured glyph bounds
public class StoryTest {
	private static final String MENU = "tapat 1160 36", TEXT = "tapat 640 600";

	@Before
	public void setUp() {
		Host.setUp();
	}

	/** はじめから with the default names, up to the prologue's first page. */
	private static void newGame(Launcher phone) {
		phone.command("tapat 160 616");
		phone.command("wait 300");
		phone.command("tapat 770 446");
		phone.command("tap はい");
		for (int i = 0; i < 20 && AdvRun.mode != 7; i++) phone.command("wait 500"); // the first page typed in
		assertEquals(phone.screen(), AdvRun.class, phone.top().getClass());
	}

	/** Taps the text on while the story is shown and no choice is. */
	private static void tapOn(Launcher phone) {
		for (int i = 0; i < 20 && phone.top() instanceof AdvRun && !phone.screen().contains("猫をなでる"); i++) {
			phone.command(TEXT);
			phone.command("wait 1000");
		}
	}

	private static TextView choice(Launcher phone, String text) {
		View v = find(phone.top().getWindow().getDecorView(), text);
		assertTrue(phone.screen(), v != null);
		return (TextView) v;
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}

	@Test
	public void prologueBranchesEndsOnTitleAndTrialEpisodeEndsOnTrailer() {
		Launcher phone = Installed.title();
		newGame(phone);

		// 自動送り: the pages go on by themselves up to the choice
		phone.command(MENU);
		phone.command("tap 自動送り(全て)");
		for (int i = 0; i < 20 && !phone.screen().contains("猫をなでる"); i++) phone.command("wait 500");
		assertTrue(phone.screen(), phone.screen().contains("猫をなでる\n  店を出る"));

		// The backlog (the menu opens a second time) holds the pages read; a tap closes it and the choice returns
		phone.command(MENU);
		phone.command("tap シナリオ履歴");
		String log = phone.screen();
		assertTrue(log, log.contains("　春の朝、志乃多ほのかは猫カフェの扉を開けた。\n  小さな鈴の音が鳴る。")
				&& log.contains("【村主 拓馬】\n  　いらっしゃいませ、ほのかさん。") && log.contains("　店員さんが微笑んだ。"));
		phone.command(TEXT);
		assertTrue(phone.screen(), phone.screen().contains("猫をなでる\n  店を出る"));

		phone.command("tap 猫をなでる");
		phone.command("wait 1000");
		assertEquals("　猫をなでた。ふわふわだ。\n", AdvRun.talkBuffer.toString());
		tapOn(phone);
		// The prologue's end returns to the title
		assertEquals(phone.screen(), TitleActivity.class, phone.top().getClass());

		// A second play, left at the choice through オプション → タイトル and continued from its autosave
		newGame(phone);
		tapOn(phone);
		phone.command(MENU);
		phone.command("tap オプション");
		phone.command("tap タイトル");
		assertEquals(phone.screen(), TitleActivity.class, phone.top().getClass());
		phone.command("tapat 160 616");
		phone.command("wait 300");
		phone.command("tapat 770 518"); // 続きから
		for (int i = 0; i < 20 && AdvRun.mode != 7; i++) phone.command("wait 500");
		assertEquals("　店員さんが微笑んだ。\n", AdvRun.talkBuffer.toString());
		tapOn(phone);
		// The answer taken before is coloured, and the other answer follows its own branch
		assertEquals(0xFFFF738A, choice(phone, "猫をなでる").getCurrentTextColor());
		assertEquals(0xFF734B22, choice(phone, "店を出る").getCurrentTextColor());
		phone.command("tap 店を出る");
		phone.command("wait 1000");
		assertEquals("　今日は店を出ることにした。\n", AdvRun.talkBuffer.toString());
		tapOn(phone);
		assertEquals(phone.screen(), TitleActivity.class, phone.top().getClass());

		// 本編, open now that the prologue was played: route 1's trial episode ends on the Trailer, as route 1 is not bought
		phone.command("tapat 400 616");
		phone.command("wait 300");
		assertEquals(phone.screen(), TextLinkIndex.class, phone.top().getClass());
		phone.command("tap はじめから");
		phone.command("tapat 180 330");
		phone.command("tap はい");
		phone.command("wait 1000");
		assertEquals(phone.screen(), AdvRun.class, phone.top().getClass());
		assertEquals(101, AdvRun.chapter);
		tapOn(phone);
		assertEquals(phone.screen(), Trailer.class, phone.top().getClass());
		assertEquals(1, phone.top().getIntent().getIntExtra("charaid", 0));
		phone.command("tapat 640 360");
		assertEquals(phone.screen(), PurchaseChar.class, phone.top().getClass());
	}
}
