package jp.co.renbezo.nyanlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Device;
import host.GameServer;
import host.Host;
import host.Launcher;
import jp.co.alnovio.common.GameDataManager;

/** Game-data download: the download-choice dialog, the download screen and DownloadService. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Launcher.QUALIFIERS, shadows = Device.ManagedDialogs.class)
public class DownloadTest {
	private GameServer server;

	@Before
	public void setUp() {
		server = Host.setUp();
	}

	/** A launch up to the download-choice dialog: consent when asked, then the notice popup closed. */
	private static Launcher toDownloadChoice() {
		Launcher phone = new Launcher(false);
		phone.start();
		// A first launch may ask for consent before anything else.
		if (phone.screen().contains("[OK]")) {
			phone.command("tap OK");
			phone.command("tap 同意する");
		}
		// Up to 60 steps of 500 ms, closing the notice popup whenever it is on top.
		for (int i = 0; i < 60 && !phone.screen().contains("[ダウンロードしない]"); i++)
			phone.command(phone.top() instanceof WebPopup ? "link https://game.example/close" : "wait 500");
		assertTrue(phone.screen(), phone.screen().contains("[ダウンロードしない]"));
		return phone;
	}

	private static void waitFor(Launcher phone, String text) {
		// 300000 ms, so each wait allows up to five minutes for downloads before asserting.
		long end = System.currentTimeMillis() + 300000;
		while (!phone.screen().contains(text) && System.currentTimeMillis() < end) phone.command("wait 500");
		assertTrue(phone.screen(), phone.screen().contains(text));
	}

	/** Waits for the opening movie (a wait may also see it to its end), skips it by a tap, and is on the title. */
	private static void toTitle(Launcher phone) {
		long end = System.currentTimeMillis() + 300000;
		while (!(phone.top() instanceof Movie || phone.top() instanceof TitleActivity) && System.currentTimeMillis() < end) phone.command("wait 500");
		if (phone.top() instanceof Movie) phone.command("tapat 640 360");
		assertEquals(phone.screen(), TitleActivity.class, phone.top().getClass());
	}

	private static boolean opens(String name) {
		try {
			// Returns true only if the name opens from the game data. It is closed at once.
			new GameDataManager(name).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void withVoiceDownloadsTheServersListAndGoesToTheTitle() {
		Launcher phone = toDownloadChoice();
		phone.command("tap ボイスありでダウンロード");
		toTitle(phone);
		assertTrue(opens("adv001.CSR") && opens("bgm01.ogg") && opens("m012.mp4") && opens("stmbg001.jpg") && opens("se001.ogg"));

		// the next launch finds the data complete: notice, opening movie, title; nothing is downloaded again
		phone = new Launcher(false);
		phone.start();
		for (int i = 0; i < 60 && !(phone.top() instanceof WebPopup); i++) phone.command("wait 500");
		phone.command("link https://game.example/close");
		// Closing the notice leads straight to the movie, with no download-choice dialog.
		assertEquals(phone.screen(), Movie.class, phone.top().getClass());
		toTitle(phone);
	}

	@Test
	public void aServerThatGoesAwayAndTheOtherChoices() {
		// the server goes away during the download: the retry notice, and 中断 stops the download
		Launcher phone = toDownloadChoice();
		server.goAway(8);
		phone.command("tap ボイスありでダウンロード");
		waitFor(phone, "ネット接続が不安定な為、リトライを行なっています。");
		phone.command("tap 中断");
		assertTrue(phone.screen(), phone.screen().contains("リトライを中断しています。"));
		waitFor(phone, "[OK]");
		assertTrue(phone.screen(), phone.screen().contains("ダウンロードエラー"));
		phone.command("tap OK");
		// After the download error, OK closes the app.
		assertTrue(phone.screen(), phone.closed());
		// The stopped download leaves no readable story file.
		assertFalse(opens("adv001.CSR"));
		server.goAway(-1);

		// ダウンロードしない without the system files ends the app
		phone = toDownloadChoice();
		phone.command("tap ダウンロードしない");
		assertTrue(phone.screen(), phone.closed());

		// system data only: the system files (m, n, st names) and nothing after them
		phone = toDownloadChoice();
		phone.command("tap システムデータのみダウンロード");
		toTitle(phone);
		assertTrue(opens("m001.mp4") && opens("nameban.txt") && opens("stmbg001.jpg"));
		// Files outside the system set stay absent.
		assertTrue(!opens("adv001.CSR") && !opens("bgm01.ogg"));

		// with the system files there, ダウンロードしない goes on to the game once the logos have shown
		phone = toDownloadChoice();
		// The system files from the step above are present, so this time ダウンロードしない does not end
		// the app.
		phone.command("tap ダウンロードしない");
		toTitle(phone);
	}
}
