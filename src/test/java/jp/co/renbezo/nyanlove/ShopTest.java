package jp.co.renbezo.nyanlove;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Device;
import host.Host;
import host.Launcher;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Launcher.QUALIFIERS, shadows = Device.ManagedDialogs.class)
public class ShopTest {
	@Before
	public void setUp() {
		Host.setUp();
	}

	@Test
	public void explore() {
		Launcher phone = Installed.title();
		phone.command("tapat 160 616");
		phone.command("wait 300");
		System.out.println("XX1 " + phone.screen());
		for (String c : new String[] {"tapat 770 446", "wait 300", "tap はい", "wait 1000", "tapat 640 500", "wait 1000", "tapat 640 500", "wait 1000", "tapat 640 500", "wait 1000", "tapat 640 500", "wait 1000", "tapat 640 500", "wait 1000", "tap 猫をなでる", "wait 1000", "tapat 640 500", "wait 1000", "tapat 640 500", "wait 1000", "tapat 640 500", "wait 1000",
				"tapat 400 616", "wait 300", "tap はじめから", "wait 500", "show", "tapat 200 300", "wait 300", "wait 1000", "tapat 640 500", "wait 1000", "tapat 640 500", "wait 1000", "tapat 640 500", "wait 1000", "tapat 640 500", "wait 1000", "tapat 640 500", "wait 1000", "tapat 640 500", "wait 1000"}) {
			phone.command(c);
			String sc = phone.screen();
			System.out.println("XX " + c + " " + sc.substring(0, Math.min(sc.length(), 400)));
		}
	}
}
