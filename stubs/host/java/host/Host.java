// The host's setting around the app, shared by the launcher and the tests: the game server stand-in
// on stubs/gamedata (started once), the app's https://*.example hosts pointed at it, the Play billing
// stand-in and the device parts (Device). Nothing here is part of the app.
package host;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

public final class Host {
	/** The game data folder that the server stand-in serves (its files/ subfolder). */
	public static final File GAME_DATA = new File(System.getProperty("host.gamedata", "stubs/gamedata")).getAbsoluteFile();

	private static GameServer server;

	private Host() {
	}

	/**
	 * Sets up the host for one run or test: the server (started on the first call; Robolectric keeps one
	 * sandbox, and so this class, for all tests of one configuration; later calls reset it), its https routing, billing and the
	 * device. With -Dhost.sdcard2=true the device also has a second storage card.
	 */
	public static synchronized GameServer setUp() {
		if (server == null) server = GameServer.start(GAME_DATA);
		else {
			try {
				server.reset(); // each test starts from a new server state
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
		Https.route(server.port());
		Billing.install(RuntimeEnvironment.getApplication());
		Device.setUp();
		if (Boolean.getBoolean("host.sdcard2")) Device.addSecondStorage();
		return server;
	}

	public static GameServer server() {
		return server;
	}
}
