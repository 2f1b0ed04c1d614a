/*
 * Drives the options screen through the Launcher's text commands, first from the title and then
 * from a running story. Settings chosen on the title are read back from Option's radio buttons
 * after the screen is reopened, then observed in the story through AdvRun's static typing position
 * and page and GameDataManager's current BGM. The steps depend on their order: the BGM and speed
 * choices come before the new game, and the app-exit check comes last because it closes the
 * launcher.
 */
package jp.co.renbezo.nyanlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import host.Device;
import host.Host;
import host.Launcher;
import jp.co.alnovio.common.FileAdmin;
import jp.co.alnovio.common.GameDataManager;

/** The options screen, from the title and from the story. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Launcher.QUALIFIERS, shadows = Device.ManagedDialogs.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // AdvRun sizes its text from measured glyph bounds
public class OptionTest {
	@Before
	public void setUp() {
		Host.setUp();
	}

	private static void tap(Launcher phone, View v) {
		int[] p = new int[2];
		v.getLocationOnScreen(p);
		// Taps the view's centre in screen coordinates: a view at (100, 200) sized 80×40 gives
		// "tapat 140 220".
		phone.command("tapat " + (p[0] + v.getWidth() / 2) + " " + (p[1] + v.getHeight() / 2));
	}

	/** The story's menu (the Menu key while text is typed only finishes the text). */
	private static void storyOption(Launcher phone) {
		// Stops pressing as soon as the item shows, so no extra press goes past the open menu.
		for (int i = 0; i < 30 && !phone.screen().contains("[オプション]"); i++) phone.command("menu");
		phone.command("tap オプション");
		assertEquals(phone.screen(), Option.class, phone.top().getClass());
	}

	@Test
	public void settingsStayAndActInTheStory() {
		Launcher phone = Installed.title();
		TitleTest.press(phone, TitleTest.OPTION);
		phone.command("tap ファイル管理");
		assertEquals(phone.screen(), FileAdmin.class, phone.top().getClass());
		phone.command("back");
		// The Menu key must leave Option on top, because the next tap casts the top screen to
		// Option.
		phone.command("menu");
		tap(phone, ((Option) phone.top()).radioButtons[2][1]); // ＢＧＭ OFF
		phone.command("tap 遅い");
		phone.command("back");
		TitleTest.press(phone, TitleTest.OPTION);
		Option option = (Option) phone.top();
		assertTrue(phone.screen(), option.radioButtons[2][1].isChecked() && option.radioButtons[4][0].isChecked());
		phone.command("back");

		TitleTest.press(phone, TitleTest.NEW_GAME);
		phone.command("tapat 770 446");
		phone.command("wait 300");
		phone.command("tap はい");
		assertEquals(phone.screen(), AdvRun.class, phone.top().getClass());
		// Waits up to 20 × 200 ms for typing to begin, so that the next 1000 ms measures typing
		// alone.
		for (int i = 0; i < 20 && AdvRun.talkDrawPos == 0; i++) phone.command("wait 200");
		phone.command("wait 1000");
		// 遅い: 400 ms a character (標準 would have typed about 16)
		assertTrue("typed " + AdvRun.talkDrawPos, AdvRun.talkDrawPos > 0 && AdvRun.talkDrawPos <= 6);
		assertNull(GameDataManager.currentBgm);

		storyOption(phone);
		phone.command("tap 全て");
		phone.command("tap 戻る");
		assertEquals(phone.screen(), AdvRun.class, phone.top().getClass());
		int page = AdvRun.page;
		// No tap is sent in this loop, so a page change within 60 one-second waits comes from the
		// 全て setting alone.
		for (int i = 0; i < 60 && AdvRun.page == page; i++) phone.command("wait 1000");
		assertNotEquals(page, AdvRun.page);

		storyOption(phone);
		phone.command("tap タイトル");
		assertEquals(phone.screen(), TitleActivity.class, phone.top().getClass());
		TitleTest.press(phone, TitleTest.OPTION);
		phone.command("tap アプリ終了");
		assertTrue(phone.screen(), phone.closed());
	}
}
