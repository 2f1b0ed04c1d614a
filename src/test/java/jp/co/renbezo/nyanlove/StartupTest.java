package jp.co.renbezo.nyanlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;

import host.Device;
import host.GameServer;
import host.Host;
import host.Https;
import host.Launcher;

/** First launch: privacy consent, init's start-up checks, storage choice and the notice popup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Launcher.QUALIFIERS, shadows = Device.ManagedDialogs.class)
public class StartupTest {
	private static final String DOWNLOAD_CHOICE = "ゲームをプレイするためにはゲームデータをダウンロードする必要があります。";

	private GameServer server;

	@Before
	public void setUp() {
		server = Host.setUp();
	}

	private static String dialog(Launcher phone) {
		String screen = phone.screen();
		int at = screen.indexOf("-- window 1");
		return at < 0 ? "" : screen.substring(at);
	}

	@Test
	public void firstLaunchAgreesAndEndsAtTheDownloadChoice() {
		Launcher phone = new Launcher(false);
		phone.start();
		assertEquals("jp.co.alnovio.common.privacy", phone.top().getClass().getName());
		assertTrue(phone.screen(), dialog(phone).contains("インターネットに接続します。"));
		phone.command("tap OK");
		assertTrue(phone.screen(), dialog(phone).contains("プライバシーポリシー"));
		phone.command("tap 同意する");
		assertEquals(20261201L, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getLong("ppdate", 0));
		assertEquals(phone.screen(), WebPopup.class, phone.top().getClass());
		phone.command("link https://game.example/close");
		assertEquals("jp.co.alnovio.common.init", phone.top().getClass().getName());
		assertTrue(phone.screen(), dialog(phone).contains(DOWNLOAD_CHOICE));
	}

	@Test
	public void disagreeOrBackClosesTheApp() {
		Launcher phone = new Launcher(false);
		phone.start();
		phone.command("tap OK");
		phone.command("tap 同意しない");
		assertTrue(phone.screen(), phone.closed());
		phone = new Launcher(false);
		phone.start();
		phone.command("back");
		assertTrue(phone.screen(), phone.closed());
	}

	@Test
	public void secondLaunchSkipsThePolicyUnlessTheServerHasANewerOne() {
		Installed.title();
		Launcher phone = new Launcher(false);
		phone.start();
		assertEquals(phone.screen(), WebPopup.class, phone.top().getClass());
		phone.command("link https://game.example/close");
		assertEquals(phone.screen(), Movie.class, phone.top().getClass());
		phone.command("tapat 640 360");
		assertEquals(phone.screen(), TitleActivity.class, phone.top().getClass());

		server.set("ppdate", "20261202");
		phone = new Launcher(false);
		phone.start();
		assertTrue(phone.screen(), dialog(phone).contains("プライバシーポリシー"));
	}

	@Test
	public void unreachableServerIsReported() throws Exception {
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		Https.route(closed);
		Launcher phone = new Launcher(false);
		phone.start();
		phone.command("tap OK");
		assertTrue(phone.screen(), dialog(phone).contains("サーバーに接続できませんでした。"));
		phone.command("tap OK");
		assertTrue(phone.screen(), phone.closed());
	}

	@Test
	public void newerAppVersionOffersTheUpdateAndStartsWithout() {
		server.set("app.version", "2");
		Launcher phone = new Launcher(false);
		phone.start();
		phone.command("tap OK");
		phone.command("tap 同意する");
		phone.command("link https://game.example/close");
		assertTrue(phone.screen(), dialog(phone).contains("最新版のアプリがGooglePlayにアップされています。"));
		phone.command("tap 更新せずにアプリを起動");
		assertEquals("jp.co.alnovio.common.init", phone.top().getClass().getName());
		assertTrue(phone.screen(), dialog(phone).contains(DOWNLOAD_CHOICE));
	}
}
