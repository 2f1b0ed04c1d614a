package jp.co.renbezo.nyanlove;

import static org.junit.Assert.assertEquals;

import host.Launcher;

/**
 * The shared start of tests that need the game data: the whole first launch done through the app, as a
 * user does it. Call it after Host.setUp(), in a test class configured like StartupTest.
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
		// The notice popup opens once init's checks have answered
		for (int i = 0; i < 60 && !phone.screen().contains("ボイスありでダウンロード"); i++)
			phone.command(phone.top() instanceof WebPopup ? "link https://game.example/close" : "wait 500");
		phone.command("tap ボイスありでダウンロード");
		long end = System.currentTimeMillis() + 300000;
		// A wait that starts the opening movie may also see it to its end
		while (!(phone.top() instanceof Movie || phone.top() instanceof TitleActivity) && System.currentTimeMillis() < end) phone.command("wait 500");
		if (phone.top() instanceof Movie) phone.command("tapat 640 360");
		assertEquals(phone.screen(), TitleActivity.class, phone.top().getClass());
		return phone;
	}
}
