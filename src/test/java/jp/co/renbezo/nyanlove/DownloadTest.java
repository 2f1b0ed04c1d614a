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
import jp.co.alnovio.common.GameDataManager;

/** The first download: the download-choice dialog, the download screen and DownloadService. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Launcher.QUALIFIERS, shadows = Device.ManagedDialogs.class)
public class DownloadTest {
	@Before
	public void setUp() {
		Host.setUp();
	}

	@Test
	public void withVoiceDownloadsAllAndGoesToTheTitle() throws Exception {
		long t0 = System.currentTimeMillis();
		Launcher phone = Installed.title();
		System.out.println("installed in " + (System.currentTimeMillis() - t0) + " ms");
		new GameDataManager("adv001.CSR").close();
		new GameDataManager("bgm01.ogg").close();
	}
}
