/*
 * Drives the title screen with a Launcher that takes text commands and reads the screen back as
 * text, against the GameServer that Host.setUp() returns before each test. The first test presses
 * each title button, redeems a bonus code, closes the app, then starts it again and checks the
 * opening movie. That movie is joined from twelve part files, is skipped by a tap, and is followed
 * by the title music and the unlocked voice. The other tests check that the button bar re-centres
 * when a picture is missing, and that a Movie built with wait and info extras waits only once.
 */
package jp.co.renbezo.nyanlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import host.Device;
import host.GameServer;
import host.Host;
import host.Launcher;
import jp.co.alnovio.common.GameDataManager;

/** The title screen and the opening movie (main modes 2 and 6). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Launcher.QUALIFIERS, shadows = Device.ManagedDialogs.class)
public class TitleTest {
	// The title's buttons on the 1280x720 screen (centres)
	static final String NEW_GAME = "tapat 160 616", STORY = "tapat 400 616", SHOP = "tapat 640 616", OPTION = "tapat 880 616",
			SPECIAL = "tapat 1120 616", SITE = "tapat 640 255", CONTACT = "tapat 1145 36";

	private GameServer server;

	@Before
	public void setUp() {
		server = Host.setUp();
	}

	/** A title button: touch, then the 200 ms the title leaves for its sound before it acts. */
	static void press(Launcher phone, String button) {
		phone.command(button);
		// 300 ms leaves 100 ms beyond the title's 200 ms delay, so the next screen read already
		// shows what the button did.
		phone.command("wait 300");
	}

	/**
	 * Passes only when no activity of the app is on top and the screen names the URL outside the
	 * app; the following back must land on TitleActivity again.
	 */
	private static void assertOutside(Launcher phone, String url) {
		String screen = phone.screen();
		assertTrue(screen, phone.top() == null && screen.contains("outside the app") && screen.contains(url));
		phone.command("back");
		assertEquals(phone.screen(), TitleActivity.class, phone.top().getClass());
	}

	@Test
	public void eachButtonOpensItsScreenAndTheNextStartPlaysTheMovie() {
		// The code must be in the server's table before the Special screen sends it below, and its
		// voice SKU is what the next start offers to download.
		server.addItemCode("ABCD1234", "voice_01");
		Launcher phone = Installed.title();
		assertEquals("stbgm.ogg", GameDataManager.currentBgm);

		press(phone, STORY);
		assertTrue(phone.screen(), phone.screen().contains("プロローグプレイ後、選択可能になります。"));
		phone.command("tap OK");
		press(phone, CONTACT);
		assertTrue(phone.screen(), phone.screen().contains("お問い合わせフォームへ接続しますか。"));
		phone.command("tap いいえ");
		assertEquals(phone.screen(), TitleActivity.class, phone.top().getClass());
		press(phone, CONTACT);
		phone.command("tap はい");
		assertOutside(phone, "dat=http://support.example/");
		press(phone, SITE);
		assertOutside(phone, "dat=http://game.example/");
		phone.command("tap 利用規約");
		assertOutside(phone, "dat=http://game.example/");
		phone.command("link http://game.example/");
		assertOutside(phone, "dat=http://game.example/");

		press(phone, SHOP);
		assertEquals(phone.screen(), PurchaseChar.class, phone.top().getClass());
		phone.command("back");
		press(phone, OPTION);
		assertEquals(phone.screen(), Option.class, phone.top().getClass());
		phone.command("back");
		phone.command("menu");
		assertEquals(phone.screen(), Option.class, phone.top().getClass());
		phone.command("back");
		press(phone, NEW_GAME);
		assertEquals(phone.screen(), NewGameActivity.class, phone.top().getClass());
		phone.command("back");
		// スペシャル; its bonus code unlocks a voice for the next start
		press(phone, SPECIAL);
		assertEquals(phone.screen(), Special.class, phone.top().getClass());
		phone.command("tap 特典コード入力");
		phone.command("wait 100");
		phone.command("type ABCD1234");
		phone.command("tap コードを送信する");
		assertTrue(phone.screen(), phone.screen().contains("取得できました。"));
		phone.command("tap OK");
		// The Special screen may sit more than one level above the title, so the loop backs out at
		// most three times and stops as soon as the title is on top.
		for (int i = 0; i < 3 && !(phone.top() instanceof TitleActivity); i++) phone.command("back");

		assertEquals(phone.screen(), TitleActivity.class, phone.top().getClass());
		phone.command("back");
		// Back on the title closes the app, so the next Launcher goes through a full start.
		assertTrue(phone.screen(), phone.closed());

		// The next start goes through the opening movie again: the twelve parts joined and played; a tap skips it
		phone = new Launcher(false);
		phone.start();
		// Up to 40 rounds: closes the notice popup through its /close link, accepts the voice
		// download, or waits 500 ms, until Movie is on top.
		for (int i = 0; i < 40 && !(phone.top() instanceof Movie); i++) {
			if (phone.top() instanceof WebPopup) phone.command("link https://game.example/close");
			else if (phone.screen().contains("[ダウンロード開始]")) phone.command("tap ダウンロード開始"); // the unlocked voice
			else phone.command("wait 500");
		}
		assertTrue(phone.screen(), phone.screen().contains("画面タップでムービーをスキップします"));
		// Time passes without a touch (the launcher's wait would also play the video to its end)
		for (int i = 0; i < 40 && playing(phone) == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			phone.command("show");
		}
		assertTrue(phone.screen(), playing(phone) != null);
		long parts = 0;
		// For example, i = 7 reads files/m007.mp4; the joined movie's length must equal the sum of
		// all twelve parts.
		for (int i = 1; i <= 12; i++) parts += new File(Host.GAME_DATA, String.format("files/m%03d.mp4", i)).length();
		File movie = new File(phone.top().getFilesDir(), "movie.mp4");
		assertEquals(parts, movie.length());

		phone.command("tapat 640 360");
		assertEquals(phone.screen(), TitleActivity.class, phone.top().getClass());
		// A skip deletes the joined movie file.
		assertFalse(movie.exists());
		// The title music and the one unlocked voice (prepared on the looper)
		phone.command("wait 100");
		assertEquals("stbgm.ogg", GameDataManager.currentBgm);
		// Read by reflection through the field's name.
		MediaPlayer voice = ReflectionHelpers.getStaticField(GameDataManager.class, "voicePlayer");
		assertTrue(phone.screen(), voice != null && voice.isPlaying());
	}

	private static VideoView playing(Launcher phone) {
		// Null unless a Movie is on top and its content's first child is a VideoView.
		if (!(phone.top() instanceof Movie)) return null;
		View content = phone.top().findViewById(android.R.id.content);
		View v = ((android.view.ViewGroup) content).getChildAt(0);
		return v instanceof VideoView ? (VideoView) v : null;
	}

	@Test
	public void aTitleButtonWithoutItsPictureIsLeftOut() {
		Installed.title();
		Installed.delete("stmbt003.png");
		Launcher phone = Installed.restart();
		// The bottom bar without ショップ, centred again: オプション is the third button
		assertTrue(phone.screen(), phone.screen().contains("[picture 160,580 240x72]\n  [picture 400,580 240x72]\n  [picture 640,580 240x72]\n  [picture 880,580 240x72]\n  [picture 1025,0"));
		// 640 plus half of 240 gives x 760, and 580 plus half of 72 gives y 616, the centre of the
		// third picture.
		press(phone, "tapat 760 616");
		assertEquals(phone.screen(), Option.class, phone.top().getClass());
	}

	@Test
	public void aMovieWithAWaitAndAnInfoScreenWaitsOnce() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Movie.class).putExtra("wait", 300).putExtra("info", 2000);
		Movie movie = Robolectric.buildActivity(Movie.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(movie.isFinishing()); // the wait is over and the info screen shows
		// Five seconds cover the 2000 ms info screen together with its fades.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the info screen fades in and out
		Intent next = shadowOf(movie).getNextStartedActivity();
		assertEquals(Movie.class.getName(), next.getComponent().getClassName());
		// The next Movie gets wait and info of 0, so the wait and the info screen come only once.
		assertEquals(0, next.getIntExtra("wait", -1));
		assertEquals(0, next.getIntExtra("info", -1));
	}
}
