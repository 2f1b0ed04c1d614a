package jp.co.renbezo.nyanlove;

import static org.junit.Assert.assertEquals;

import host.Launcher;

/**
 * The shared start of tests that need the game data: the whole first launch done through the app, as a
 * user does it. Call it after Host.setUp(), in a test class configured like StartTest.
 */
public final class Installed {
	private Installed() {
	}

	/** A phone on the TitleActivity: consent, notice popup closed, ボイスありでダウンロード, opening movie skipped by a tap. */
	public static Launcher title() {
		Launcher phone = new Launcher(false);
		phone.start();
		phone.command("tap OK");
		phone.command("tap 同意する");
		phone.command("link https://game.example/close");
		phone.command("tap ボイスありでダウンロード");
		long end = System.currentTimeMillis() + 300000;
		while (!(phone.top() instanceof Movie) && System.currentTimeMillis() < end) phone.command("wait 500");
		assertEquals(phone.screen(), Movie.class, phone.top().getClass());
		phone.command("tapat 640 360");
		assertEquals(phone.screen(), TitleActivity.class, phone.top().getClass());
		return phone;
	}
}
