package jp.co.renbezo.nyanlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import host.Device;
import host.Host;
import host.Launcher;
import jp.co.alnovio.common.GameDataManager;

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

	/** A script of one label (1) in the CSR format of stubs/gamedata/make_csr.py, put in place of the installed one. */
	private static void install(String name, byte[]... body) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("CSR1.00\0".getBytes(StandardCharsets.US_ASCII));
		out.write(new byte[] {20, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0}); // body offset, label 1 at 0
		for (byte[] b : body) out.write(b);
		GameDataManager file = new GameDataManager(name);
		file.close();
		GameDataManager.writeFile(out.toByteArray(), file.fileind);
	}

	/** A text block (06 01) for speaker 0 (06 00 00); a newline is the script's line break 01. */
	private static byte[] narration(String s) {
		byte[] t = s.replace('\n', '\u0001').getBytes(StandardCharsets.UTF_8);
		byte[] b = new byte[t.length + 6];
		System.arraycopy(new byte[] {6, 0, 0, 6, 1}, 0, b, 0, 5);
		System.arraycopy(t, 0, b, 5, t.length);
		return b;
	}

	private static int pixel(String picture) {
		byte[] data = GameDataManager.readFile(picture);
		return BitmapFactory.decodeByteArray(data, 0, data.length).getPixel(640, 100);
	}

	/** A new game left at the prologue's choice through オプション → タイトル, which autosaves it. */
	private static void leftAtTheChoice(Launcher phone) {
		newGame(phone);
		tapOn(phone);
		phone.command(MENU);
		phone.command("tap オプション");
		phone.command("tap タイトル");
		assertEquals(phone.screen(), TitleActivity.class, phone.top().getClass());
	}

	/** The new-game screen's 続きから: the autosave loaded up to its page. */
	private static void continueSaved(Launcher phone) {
		phone.command("tapat 160 616");
		phone.command("wait 300");
		phone.command("tapat 770 518"); // 続きから
		for (int i = 0; i < 20 && AdvRun.mode != 7; i++) phone.command("wait 500");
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
		leftAtTheChoice(phone);
		continueSaved(phone);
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

	@Test
	public void emptyLinesShowAndSlidesEndOnTheNewPicture() throws Exception {
		Launcher phone = Installed.title();
		byte[] slide = {3, 10, 0, 0, 44, 1}; // slide down over the whole height in 300 ms
		install("adv001.CSR", new byte[] {6, 2, 1, 0, 0, 0, 2, 0, 1, 1}, narration("　一行目。\n\n　三行目。"),
				new byte[] {2, 0, 2, 1}, slide, narration("　二ページ目。"),
				new byte[] {3, 3}, slide, new byte[] {1, 7, (byte) 0xD0, 7}, narration("　最後の行。\n"), new byte[] {1, 2});
		newGame(phone);
		assertEquals("　一行目。\n\n三行目。\n", AdvRun.talkBuffer.toString());
		assertEquals(pixel("bg0011.jpg"), AdvRun.screenBitmap.getPixel(640, 100));

		// To bg0021, then to a white screen, which stays for a 2 s wait
		phone.command(TEXT);
		for (int i = 0; i < 20 && AdvRun.mode != 7; i++) phone.command("wait 500");
		assertEquals("　二ページ目。\n", AdvRun.talkBuffer.toString());
		assertNotEquals(pixel("bg0011.jpg"), pixel("bg0021.jpg"));
		assertEquals(pixel("bg0021.jpg"), AdvRun.screenBitmap.getPixel(640, 100));
		phone.command(TEXT);
		for (int i = 0; i < 10 && AdvRun.mode != 10; i++) phone.command("wait 200");
		assertEquals(10, AdvRun.mode);
		assertEquals(Color.WHITE, AdvRun.screenBitmap.getPixel(640, 100));
		for (int i = 0; i < 20 && AdvRun.mode != 7; i++) phone.command("wait 500");
		assertEquals("　最後の行。\n\n", AdvRun.talkBuffer.toString());
		tapOn(phone);
		assertEquals(phone.screen(), TitleActivity.class, phone.top().getClass());
	}

	@Test
	public void aSaveWithAMissingSpriteLoadsAndAMissingMessageBoxLeadsBackToTheTitle() {
		Launcher phone = Installed.title();
		// Left at the choice, with the clerk's sprite ch010101.png shown, through オプション → タイトル
		leftAtTheChoice(phone);
		Installed.delete("ch010101.png");
		continueSaved(phone);
		assertEquals(phone.screen(), AdvRun.class, phone.top().getClass());
		assertEquals("　店員さんが微笑んだ。\n", AdvRun.talkBuffer.toString());
		assertEquals(0, AdvRun.charaSlots[0][0]);
		phone.command("tap OK");
		phone.command(MENU);
		phone.command("tap オプション");
		phone.command("tap タイトル");

		// Without its message box the story shows the image error, and its OK leads back to the title
		Installed.delete("stmtalk.png");
		phone.command("tapat 160 616");
		phone.command("wait 300");
		phone.command("tapat 770 446");
		phone.command("tap はい");
		assertTrue(phone.screen(), phone.screen().contains("画像が読み込めません。"));
		for (int i = 0; i < 3 && phone.screen().contains("[OK]"); i++) phone.command("tap OK");
		assertEquals(phone.screen(), TitleActivity.class, phone.top().getClass());
	}
}
