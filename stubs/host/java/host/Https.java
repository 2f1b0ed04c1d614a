// Stand-in for the network between the app and its server: a JVM-wide https handler that sends the app's
// https://*.example hosts to the GameServer on 127.0.0.1 over plain http (same path and query). Every other https
// host goes to the JVM's own https handler, and other protocols are left to the JVM. No app URL is rewritten.
package host;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class Https {
	// Kept in system properties, so that copies of this class in other class loaders (the Robolectric sandbox) share them.
	private static final String PORT = "host.https.port";
	private static final String INSTALLED = "host.https.installed";

	private Https() {
	}

	/** Points https://*.example at 127.0.0.1:port from now on (installs the handler once per JVM). */
	public static synchronized void route(int port) {
		System.setProperty(PORT, String.valueOf(port));
		if (System.getProperty(INSTALLED) != null) return;
		final URL jvmHttps;
		try {
			jvmHttps = new URL("https://localhost/");	// made before the factory, so it holds the JVM's https handler
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
		URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) throws IOException {
				if (!u.getHost().endsWith(".example")) return new URL(jvmHttps, u.toExternalForm()).openConnection();
				int port = Integer.parseInt(System.getProperty(PORT));
				// A plain HttpURLConnection, unlike the JVM's https handler, which gives an
				// HttpsURLConnection with TLS.
				return new URL("http", "127.0.0.1", port, u.getFile()).openConnection(Proxy.NO_PROXY);
			}

			@Override
			protected int getDefaultPort() {
				return 443;
			}
		} : null);
		System.setProperty(INSTALLED, "1");
	}
}
