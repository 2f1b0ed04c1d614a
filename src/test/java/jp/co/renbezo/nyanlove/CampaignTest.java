/*
 * Runs the follow campaign against the fake game server from Host.setUp. The test turns the
 * campaign on, relaunches to the title, checks what the code field accepts, then sends a wrong
 * code and two registered codes, comparing each result page's uuid with the stored one.
 */
package jp.co.renbezo.nyanlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.Device;
import host.GameServer;
import host.Host;
import host.Launcher;

/** The follow campaign: the title's campaign button, CodeCampaign's code entry and the result page in WebViewer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Launcher.QUALIFIERS, shadows = Device.ManagedDialogs.class)
public class CampaignTest {
	/** The title's campaign button (menu item 10), top right beside お問い合わせ. */
	private static final String BUTTON = "[picture 785,0 240x72]";

	/**
	 * Fresh per test; the test switches the campaign on and registers codes through it partway
	 * through.
	 */
	private GameServer server;

	@Before
	public void setUp() {
		server = Host.setUp();
	}

	private static void openCampaign(Launcher phone) {
		// The centre of BUTTON: 785 + 240 / 2 = 905 and 0 + 72 / 2 = 36.
		phone.command("tapat 905 36");
		phone.command("wait 300"); // the title acts 200 ms after the touch
	}

	private static void sendCode(Launcher phone, String code) {
		phone.command("type " + code);
		phone.command("tap コードを送信する");
		// Polls at most 40 times at 250 ms, about 10 s, and stops as soon as the querying message
		// goes, whatever the answer.
		for (int i = 0; i < 40 && phone.screen().contains("特典コード照会中..."); i++) phone.command("wait 250");
	}

	@Test
	public void campaignButtonFollowsTheServerAndACodeOpensItsResultPage() {
		Launcher phone = Installed.title();
		// This first launch comes before setCampaign(true), so the title has no campaign button.
		assertFalse(phone.screen(), phone.screen().contains(BUTTON));

		server.setCampaign(true);
		phone = new Launcher(false);
		phone.start();
		// Up to 60 steps: closes the notice popup by its close link, taps the opening movie to
		// skip it, and otherwise waits 500 ms.
		for (int i = 0; i < 60 && !(phone.top() instanceof TitleActivity); i++)
			phone.command(phone.top() instanceof WebPopup ? "link https://game.example/close" : phone.top() instanceof Movie ? "tapat 640 360" : "wait 500");
		assertEquals(phone.screen(), TitleActivity.class, phone.top().getClass());
		assertTrue(phone.screen(), phone.screen().contains(BUTTON));
		openCampaign(phone);
		assertEquals(phone.screen(), CodeCampaign.class, phone.top().getClass());

		// Only half-width letters and digits can be typed
		phone.command("type AB CDあ1");
		// The space and the hiragana are dropped, so "AB CDあ1" becomes ABCD1.
		assertTrue(phone.screen(), phone.screen().contains("[input: ABCD1]"));
		// No code is registered yet, so any code is refused.
		sendCode(phone, "ZZZZ9999");
		assertTrue(phone.screen(), phone.screen().contains("正しいコードを入力して下さい。"));
		phone.command("tap OK");

		server.addCampaignCode("ABCD1234");
		server.addCampaignCode("EFGH5678");
		sendCode(phone, "ABCD1234");
		assertEquals(phone.screen(), WebViewer.class, phone.top().getClass());
		// The default is empty, so a non-empty value shows that a uuid was stored.
		String uuid = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("uuid", "");
		assertFalse(uuid.isEmpty());
		assertTrue(phone.screen(), phone.screen().contains("[WebView https://game.example/campaign.php?uuid=" + uuid + "]"));

		// The next entry is sent with the kept uuid, and the server answers that entrant's page again
		phone.command("back");
		// Back leaves WebViewer for the title, where the campaign button is tapped again.
		openCampaign(phone);
		sendCode(phone, "EFGH5678");
		assertEquals(phone.screen(), WebViewer.class, phone.top().getClass());
		// Same URL as before, so the second entry reuses the stored uuid rather than making a new
		// one.
		assertTrue(phone.screen(), phone.screen().contains("[WebView https://game.example/campaign.php?uuid=" + uuid + "]"));
	}
}
