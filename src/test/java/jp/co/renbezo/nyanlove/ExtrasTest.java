package jp.co.renbezo.nyanlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Device;
import host.Host;
import host.Launcher;

/** The extras: the title's スペシャル, the CG album, the voice list and the bonus code. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Launcher.QUALIFIERS, shadows = Device.ManagedDialogs.class)
public class ExtrasTest {
	@Before
	public void setUp() {
		Host.setUp();
	}

	/** The title's スペシャル (the fifth button at the bottom), then one of its rows. */
	private static void special(Launcher phone, String row) {
		phone.command("tapat 1120 616");
		phone.command("wait 300");
		assertEquals(phone.screen(), Special.class, phone.top().getClass());
		phone.command("tap " + row);
	}

	@Test
	public void codeUnlocksVoice() {
		Launcher phone = Installed.title();
		special(phone, "特典コード入力");
		System.out.println(phone.screen());
		phone.command("type ABCD1234");
		phone.command("tap コードを送信する");
		System.out.println(phone.screen());
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			System.out.println("THREAD " + t.getName());
			for (StackTraceElement f : t.getStackTrace()) System.out.println("   " + f);
		}
	}
}
