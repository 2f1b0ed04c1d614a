// The host's setting around the app, shared by the launcher and the tests: the game server stand-in
// on stubs/gamedata (started once), the app's https://*.example hosts pointed at it, the Play billing
// stand-in and the device parts (Device). Nothing here is part of the app.
package host;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class Host {
	/** The game data folder that the server stand-in serves (its files/ subfolder). */
	public static final File GAME_DATA = new File(System.getProperty("host.gamedata", "stubs/gamedata")).getAbsoluteFile();

	private static GameServer server;
	/** The app's static fields as a new process has them (Robolectric keeps one class loader for all tests). */
	private static Map<Field, Object> newProcess;

	private Host() {
	}

	/**
	 * Sets up the host for one run or test: the server (started on the first call; Robolectric keeps one
	 * sandbox, and so this class, for all tests of one configuration; later calls reset it), its https routing, billing and the
	 * device. With -Dhost.sdcard2=true the device also has a second storage card.
	 */
	public static synchronized GameServer setUp() {
		newProcess();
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

	/**
	 * Each run is a new install, so the app runs in a new process: its static fields go back to the values
	 * they had when its classes were first loaded (the first call loads them all and keeps those values).
	 */
	private static void newProcess() {
		try {
			if (newProcess == null) {
				newProcess = new HashMap<>();
				Path root = Path.of(Host.class.getClassLoader().getResource("jp/co/alnovio/common/init.class").toURI()).getParent().getParent().getParent().getParent().getParent();
				List<String> names;
				try (Stream<Path> files = Files.walk(root)) {
					names = files.map(f -> root.relativize(f).toString()).filter(n -> n.endsWith(".class"))
							.map(n -> n.substring(0, n.length() - 6).replace(File.separatorChar, '.')).collect(Collectors.toList());
				}
				for (String n : names) {
					try {
						for (Field f : Class.forName(n, true, Host.class.getClassLoader()).getDeclaredFields()) {
							// Final statics are skipped, so a mutable object that one holds keeps
							// what earlier runs put into it, unlike a new process.
							if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
							f.setAccessible(true);
							newProcess.put(f, copy(f.get(null)));
						}
					} catch (Throwable e) {
						// a class that cannot load here is never used
					}
				}
			} else {
				for (Map.Entry<Field, Object> e : newProcess.entrySet()) e.getKey().set(null, copy(e.getValue()));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Arrays and string buffers are copied, so that what a run writes into them stays out of the kept values. */
	private static Object copy(Object v) {
		if (v instanceof StringBuffer) return new StringBuffer((StringBuffer) v);
		if (v == null || !v.getClass().isArray()) return v;
		int n = Array.getLength(v);
		Object c = Array.newInstance(v.getClass().getComponentType(), n);
		for (int i = 0; i < n; i++) Array.set(c, i, copy(Array.get(v, i)));
		return c;
	}

	public static GameServer server() {
		return server;
	}
}
