package jp.co.renbezo.nyanlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import host.Device;
import host.Host;
import host.Launcher;
import jp.co.alnovio.common.GameDataManager;

/** The extras: the title's スペシャル, the CG album, the voice list and the bonus code. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Launcher.QUALIFIERS, shadows = Device.ManagedDialogs.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // AdvRun sizes its text from measured glyph bounds
public class ExtrasTest {
	/**
	 * Installed.title() needs Host.setUp() to have run first, so every test starts here.
	 */
	@Before
	public void setUp() {
		Host.setUp();
	}

	/** The title's スペシャル (the fifth button at the bottom), then one of its rows. */
	private static void special(Launcher phone, String row) {
		// The fifth button is tapped by its position. The 300 ms wait lets Special come to the
		// front before the checks.
		phone.command("tapat 1120 616");
		phone.command("wait 300");
		String screen = phone.screen();
		assertEquals(screen, Special.class, phone.top().getClass());
		// All three rows must be listed before one is tapped. The "\n" after each name makes it
		// match only at the end of a line.
		assertTrue(screen, screen.contains("アルバム\n") && screen.contains("ボイスリスト\n") && screen.contains("特典コード入力\n"));
		phone.command("tap " + row);
		phone.command("wait 100");
	}

	@Test
	public void albumShowsThePictureTheStoryShowed() {
		Launcher phone = Installed.title();
		special(phone, "アルバム");
		assertEquals(phone.screen(), AlbumIndex.class, phone.top().getClass());
		phone.command("tap 拓馬");
		// Before the prologue, 拓馬's page shows only 未閲覧 and no picture title.
		assertTrue(phone.screen(), phone.screen().contains("未閲覧") && !phone.screen().contains("猫カフェ"));
		phone.command("tap 戻る");

		// Playing the prologue is what marks 猫カフェ as seen.
		Installed.playPrologue(phone);
		special(phone, "アルバム");
		phone.command("tap 拓馬");
		assertTrue(phone.screen(), phone.screen().contains("猫カフェ") && !phone.screen().contains("未閲覧"));
		phone.command("tap 猫カフェ");
		phone.command("wait 500");
		AlbumIndex album = (AlbumIndex) phone.top();
		// A seen picture opens full screen and fully opaque, at alpha 255, once the 500 ms wait
		// has passed.
		assertEquals(View.VISIBLE, album.m_overlayImage.getVisibility());
		assertEquals(255, album.m_overlayImage.getImageAlpha());
		// A tap at the screen's centre hides the picture again.
		phone.command("tapat 640 360");
		phone.command("wait 500");
		assertEquals(View.INVISIBLE, album.m_overlayImage.getVisibility());
		// ev0101.jpg is 拓馬's page; その他's page stays unseen
		phone.command("tap その他");
		assertTrue(phone.screen(), phone.screen().contains("未閲覧") && !phone.screen().contains("はじまり"));
	}

	@Test
	public void bonusCodeUnlocksAVoiceThatTheVoiceListPlays() {
		// The server knows the code before the app starts, so the second code sent can be
		// accepted.
		Host.server().addItemCode("ABCD1234", "voice_01");
		Launcher phone = Installed.title();
		special(phone, "ボイスリスト");
		phone.command("tap 拓馬");
		assertTrue(phone.screen(), phone.screen().contains("はじめまして\n  未入手"));
		phone.command("tap はじめまして");
		phone.command("wait 100"); // a list row acts once its pressed state has passed
		assertTrue(phone.screen(), phone.screen().contains("キャラクター本編をご購入いただくと\n  解禁されるおまけボイスです。"));
		phone.command("tap OK");
		phone.command("tap 戻る");

		special(phone, "特典コード入力");
		// The order matters: an unknown code is refused, then the known code is taken, then the
		// same code sent again is refused as already taken.
		phone.command("type ZZZZ9999");
		phone.command("tap コードを送信する");
		assertTrue(phone.screen(), phone.screen().contains("正しいコードを入力して下さい。"));
		phone.command("tap OK");
		phone.command("type ABCD1234");
		phone.command("tap コードを送信する");
		assertTrue(phone.screen(), phone.screen().contains("取得できました。"));
		phone.command("tap OK");
		phone.command("tap コードを送信する");
		assertTrue(phone.screen(), phone.screen().contains("既に取得済みです。"));

		// the next start reads the voice through the file list and system.dat that the code wrote
		phone = Installed.restart();
		special(phone, "ボイスリスト");
		phone.command("tap 拓馬");
		// おやすみ stays locked, so the code unlocked only はじめまして.
		assertTrue(phone.screen(), phone.screen().contains("おやすみ\n  未入手") && !phone.screen().contains("はじめまして\n  未入手"));
		phone.command("tap はじめまして");
		phone.command("wait 100");
		// The voice plays through GameDataManager's static player, read here by reflection. Null
		// means no voice was started.
		MediaPlayer voice = ReflectionHelpers.getStaticField(GameDataManager.class, "voicePlayer");
		assertTrue(phone.screen(), voice != null && voice.isPlaying());
	}

	/** A key pressed and released on the screen in front, as the keyboard sends it. */
	private static void key(Launcher phone, int code) {
		View window = phone.top().getWindow().getDecorView();
		// DOWN and UP together make one key press. Idling the main looper after each lets the list
		// handle it before the next event.
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** The voice list takes the keyboard's keys: the arrow keys move its selection and Enter acts as a tap on the row. */
	@Test
	public void voiceListTakesKeys() {
		Launcher phone = Installed.title();
		special(phone, "ボイスリスト");
		phone.command("tap 拓馬");
		ListView list = ((OHListActivity) phone.top()).listView;
		list.requestFocusFromTouch(); // as a keyboard's first key does: out of touch mode, the list focused
		// Taking focus from touch selects the first row.
		assertEquals(0, list.getSelectedItemPosition());
		key(phone, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(1, list.getSelectedItemPosition());
		key(phone, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(0, list.getSelectedItemPosition());
		// Enter on the first row shows the locked-voice dialog, the same as a tap on that row.
		key(phone, KeyEvent.KEYCODE_ENTER);
		assertTrue(phone.screen(), phone.screen().contains("キャラクター本編をご購入いただくと"));
	}
}
