package jp.co.renbezo.nyanlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import host.Launcher;
import jp.co.alnovio.common.GameDataManager;

/**
 * The shared start of tests that need the game data: the whole first launch done through the app, as a
 * user does it. Call it after Host.setUp(), in a test class configured like StartupTest.
 */
public final class Installed {
	/**
	 * Only static helpers; never instantiated.
	 */
	private Installed() {
	}

	/** A phone on the TitleActivity: consent, notice popup closed, ボイスありでダウンロード, opening movie skipped by a tap. */
	public static Launcher title() {
		Launcher phone = new Launcher(false);
		phone.start();
		// OK and 同意する answer the first launch's dialogs before the notice popup.
		phone.command("tap OK");
		phone.command("tap 同意する");
		// The notice popup opens once init's checks have answered
		for (int i = 0; i < 60 && !phone.screen().contains("ボイスありでダウンロード"); i++)
			phone.command(phone.top() instanceof WebPopup ? "link https://game.example/close" : "wait 500");
		phone.command("tap ボイスありでダウンロード");
		// The download is bounded by 300 000 ms (five minutes) of real time, not by a count of
		// waits.
		long end = System.currentTimeMillis() + 300000;
		// A wait that starts the opening movie may also see it to its end
		while (!(phone.top() instanceof Movie || phone.top() instanceof TitleActivity) && System.currentTimeMillis() < end) phone.command("wait 500");
		// The movie is skipped only if it is still showing.
		if (phone.top() instanceof Movie) phone.command("tapat 640 360");
		assertEquals(phone.screen(), TitleActivity.class, phone.top().getClass());
		return phone;
	}

	/**
	 * The app started again from the phone's launcher, up to the title: notice popup closed, newer data on the
	 * server not downloaded, opening movie skipped.
	 */
	public static Launcher restart() {
		Launcher phone = new Launcher(false);
		phone.start();
		// Each round handles what is in front: the popup is closed, the movie skipped, the offer
		// of newer data declined, or else a wait. At most 60 rounds.
		for (int i = 0; i < 60 && !(phone.top() instanceof TitleActivity); i++)
			phone.command(phone.top() instanceof WebPopup ? "link https://game.example/close" : phone.top() instanceof Movie ? "tapat 640 360"
					: phone.screen().contains("[ダウンロードせずにアプリを起動]") ? "tap ダウンロードせずにアプリを起動" : "wait 500");
		assertEquals(phone.screen(), TitleActivity.class, phone.top().getClass());
		return phone;
	}

	/** From the title: a new game with the default names, played through the prologue's choice 猫をなでる back to the title. */
	public static void playPrologue(Launcher phone) {
		// First はじめから on the title, then はじめから on NewGameActivity with its default names, then はい
		// to confirm.
		phone.command("tapat 160 616");
		phone.command("wait 300");
		phone.command("tapat 770 446");
		phone.command("wait 300");
		phone.command("tap はい");
		// At most 30 rounds of one second each: the choice 猫をなでる when it shows, otherwise a tap to
		// go on.
		for (int i = 0; i < 30 && !(phone.top() instanceof TitleActivity); i++) {
			phone.command("wait 1000");
			phone.command(phone.screen().contains("  猫をなでる\n") ? "tap 猫をなでる" : "tapat 640 500");
		}
		assertEquals(phone.screen(), TitleActivity.class, phone.top().getClass());
	}

	/** Takes an installed game data file away, as when the storage lost it. */
	public static void delete(String name) {
		File dir = new File(GameDataManager.dataDir + "data/");
		// The non-short-circuit | tries both names, so both are deleted, and either one gone
		// counts.
		boolean gone = new File(dir, GameDataManager.toCachedName(name)).delete() | new File(dir, name).delete();
		assertTrue(name, gone);
	}
}
