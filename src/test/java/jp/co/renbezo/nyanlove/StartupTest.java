package jp.co.renbezo.nyanlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import host.Device;
import host.GameServer;
import host.Host;
import host.Https;
import host.Launcher;
import jp.co.alnovio.common.GameDataManager;
import jp.co.alnovio.common.SelectPath;
import jp.co.alnovio.common.init;

/** First launch: privacy consent, init's start-up checks, storage choice and the notice popup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Launcher.QUALIFIERS, shadows = Device.ManagedDialogs.class)
public class StartupTest {
	/**
	 * The prompt init gives before a download; the tests check a launch at it and often end the
	 * launch there with ダウンロードしない.
	 */
	private static final String DOWNLOAD_CHOICE = "ゲームをプレイするためにはゲームデータをダウンロードする必要があります。";

	private GameServer server;

	@Before
	public void setUp() {
		server = Host.setUp();
	}

	/**
	 * Only the text from the first dialog window on, or "" when no dialog is open, so a match
	 * never comes from the activity beneath.
	 */
	private static String dialog(Launcher phone) {
		String screen = phone.screen();
		int at = screen.indexOf("-- window 1");
		return at < 0 ? "" : screen.substring(at);
	}

	/** The notice popup opens once init's checks have answered; its link closes it. */
	private static void closeNotice(Launcher phone) {
		// Polls at most 60 times 500 ms, 30 s of launcher time, before the assert reports the
		// screen.
		for (int i = 0; i < 60 && !(phone.top() instanceof WebPopup); i++) phone.command("wait 500");
		assertEquals(phone.screen(), WebPopup.class, phone.top().getClass());
		phone.command("link https://game.example/close");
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
		// The agreed policy's ppdate is kept as a long; the later test shows that a larger value
		// on the server asks again.
		assertEquals(20261201L, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getLong("ppdate", 0));
		closeNotice(phone);
		assertEquals("jp.co.alnovio.common.init", phone.top().getClass().getName());
		assertTrue(phone.screen(), dialog(phone).contains(DOWNLOAD_CHOICE));

		// an index left unsorted by an older version, its last name twice: it loads sorted, the repeat merged
		ByteBuffer lst = ByteBuffer.allocate(10 + 3 * 58).order(ByteOrder.LITTLE_ENDIAN).putLong(1335867379L).putShort((short) 3);
		// The header is an 8-byte version long and a 2-byte count, 10 bytes; each record is 58
		// bytes with its name at offset 34, here 10 + 3 × 58 = 184 bytes.
		for (String name : new String[] { "stmbg011.jpg", "stmbg001.jpg", "stmbg011.jpg" }) {
			byte[] record = new byte[58];
			System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, record, 34, name.length());
			lst.put(record);
		}
		assertTrue(GameDataManager.writeRawFile(lst.array(), "file.lst"));
		ArrayList<IndexEntry> entries = new ArrayList<>();
		// loadFileList returns the header's version long.
		assertEquals(1335867379L, init.loadFileList(entries));
		// Three records, one name repeated, load as two entries.
		assertEquals(2, entries.size());
	}

	@Test
	public void laterLaunchesUpdateStorageAndErrors() throws Exception {
		File second = Device.addSecondStorage();
		// a first launch that cannot reach the server
		int closed;
		// Port 0 gets a free port from the system; released at once, it has no listener, so the
		// app's connection is refused.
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
		// Routed back before the next launch, which must reach the server.
		Https.route(server.port());

		// 同意しない, and back on the first question, close the app
		phone = new Launcher(false);
		phone.start();
		phone.command("tap OK");
		phone.command("tap 同意しない");
		assertTrue(phone.screen(), phone.closed());
		phone = new Launcher(false);
		phone.start();
		phone.command("back");
		assertTrue(phone.screen(), phone.closed());

		// a later launch: the agreed policy is not asked again, a newer app on the server shows the
		// update dialog, and 更新せずにアプリを起動 goes on
		phone = new Launcher(false);
		phone.start();
		phone.command("tap OK");
		phone.command("tap 同意する");
		closeNotice(phone);
		phone.command("tap ダウンロードしない");
		assertTrue(phone.screen(), phone.closed());
		// Set back to 1 at the end of this part, since every later launch would otherwise stop at
		// the update dialog.
		server.set("app.version", "2");
		phone = new Launcher(false);
		phone.start();
		assertFalse(phone.screen(), phone.screen().contains("プライバシーポリシー"));
		closeNotice(phone);
		assertTrue(phone.screen(), dialog(phone).contains("最新版のアプリがGooglePlayにアップされています。"));
		phone.command("tap 更新せずにアプリを起動");
		assertTrue(phone.screen(), dialog(phone).contains(DOWNLOAD_CHOICE));
		phone.command("tap ダウンロードしない");
		assertTrue(phone.screen(), phone.closed());
		server.set("app.version", "1");

		// a newer policy on the server is asked again
		server.set("ppdate", "20261202");
		phone = new Launcher(false);
		phone.start();
		assertTrue(phone.screen(), dialog(phone).contains("プライバシーポリシー"));
		phone.command("back");
		assertTrue(phone.screen(), phone.closed());
		server.set("ppdate", "20261201");

		// the data's card is not found (its disk id is gone): SelectPath offers both storage roots
		new File(Environment.getExternalStorageDirectory(), "jp.co.renbezo.nyanlove/data/disk.id").delete();
		phone = new Launcher(false);
		phone.start();
		closeNotice(phone);
		assertTrue(phone.screen(), dialog(phone).contains("ゲームデータをダウンロードしたSDカードではありません。"));
		phone.command("tap ＳＤの選択");
		for (int i = 0; i < 30 && !(phone.top() instanceof SelectPath); i++) phone.command("wait 500");
		String screen = phone.screen();
		// Each root is listed with two full-width spaces before its free space.
		assertTrue(screen, screen.contains(Environment.getExternalStorageDirectory().getPath() + "　　空き容量：") && screen.contains(second.getPath() + "　　空き容量："));
		phone.command("tap " + second.getPath());
		assertTrue(phone.screen(), dialog(phone).contains(second.getPath() + "\n  に保存します。"));
		phone.command("tap OK");
		assertEquals(second.getPath(), PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("dlpath", null));
		// init ended when SelectPath covered it; the next launch downloads to the chosen card
		assertTrue(phone.screen(), phone.closed());
		phone = new Launcher(false);
		phone.start();
		closeNotice(phone);
		phone.command("tap 再ダウンロード");
		assertTrue(phone.screen(), dialog(phone).contains(DOWNLOAD_CHOICE));
		// The new download writes disk.id on the chosen card.
		assertTrue(new File(second, "jp.co.renbezo.nyanlove/data/disk.id").isFile());
	}
}
