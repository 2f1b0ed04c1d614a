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

/** The start: the launcher's tap on the app opens main, which sends a first start to the privacy consent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Launcher.QUALIFIERS, shadows = Device.ManagedDialogs.class)
public class StartTest {
	@Before
	public void setUp() {
		Host.setUp();
	}

	@Test
	public void firstStartAsksToConnect() {
		Launcher phone = new Launcher(false);
		phone.start();
		assertEquals("jp.co.alnovio.common.privacy", phone.top().getClass().getName());
		String screen = phone.screen();
		int dialog = screen.indexOf("-- window 1");
		assertTrue(screen, dialog > 0 && screen.indexOf("インターネットに接続します。", dialog) > 0);
	}
}
