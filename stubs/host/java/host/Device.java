// Stand-in for the phone's own parts that Robolectric leaves empty: the external storage (mounted, with free space,
// and a second card when a run asks for one), a media player that takes the game's sound files,
// a VideoView and a WebView that act when the launcher or a test tells them to, and managed dialogs
// that removeDialog takes off the screen as Android does (ManagedDialogs, a shadow named in @Config).
// Used by Host.setUp() (launcher and tests); nothing here is part of the app.
package host;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class Device {
	/** Length the media player gives every sound file, in ms of looper time. */
	public static final int SOUND_MS = 2000;
	/** Each storage root's free space, in blocks of 4 KB (1 GB). */
	private static final int FREE_BLOCKS = 262144;

	private Device() {
	}

	/**
	 * Activity.removeDialog dismisses the managed dialog before forgetting it; Robolectric's shadow only
	 * forgets it, which leaves it on the screen. Used through @Config(shadows = Device.ManagedDialogs.class).
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@Implementation
		@Override
		protected void removeDialog(int id) {
			Dialog d = getDialogById(id);
			if (d != null) d.dismiss();
			super.removeDialog(id);
		}
	}

	/** Mounts the external storage and lets the media player take the game's sound files. */
	public static void setUp() {
		try {
			setEnv("SECONDARY_STORAGE", null); // each run starts with the phone's own storage only
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), FREE_BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
		ShadowMediaPlayer.setMediaInfoProvider(Device::soundInfo);
	}

	/**
	 * A sound is playable when its source is a file with content (the game copies each sound into a
	 * file and hands the player its Uri); anything else is refused as a real player would refuse it.
	 */
	private static ShadowMediaPlayer.MediaInfo soundInfo(DataSource source) {
		String s = ReflectionHelpers.getField(source, "dataSource");
		String path = s.startsWith("file:") ? android.net.Uri.parse(s).getPath() : s;
		File f = new File(path);
		if (!f.isFile() || f.length() == 0) return null;
		// Every playable file lasts SOUND_MS whatever its content, where a real player reports the
		// file's own length.
		return new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0);
	}

	/**
	 * Puts in a second storage card, as a phone that names it in SECONDARY_STORAGE; the app finds it
	 * when it next scans its storage roots. Returns its root.
	 */
	public static File addSecondStorage() {
		try {
			File root = Files.createTempDirectory("sdcard2").toFile();
			new File(root, "LOST.DIR").mkdirs();
			root.deleteOnExit();
			setEnv("SECONDARY_STORAGE", root.getPath());
			ShadowStatFs.registerStats(root, FREE_BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
			return root;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static void setEnv(String key, String value) throws Exception {
		// System.getenv() is read-only; its backing map is reached through Unsafe (no --add-opens here).
		Map<String, String> env = System.getenv();
		Field m = env.getClass().getDeclaredField("m");
		Field uf = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		uf.setAccessible(true);
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) uf.get(null);
		Map<String, String> map = (Map<String, String>) unsafe.getObject(env, unsafe.objectFieldOffset(m));
		if (value == null) map.remove(key);
		else map.put(key, value);
	}

	/** Plays every started video in the view tree to its end. Returns true when one ended. */
	public static boolean completeVideos(View root) {
		boolean ended = false;
		if (root instanceof VideoView && root.isShown()) {
			ShadowVideoView video = shadowOf((VideoView) root);
			if (video.getCurrentVideoState() == ShadowVideoView.START && video.getOnCompletionListener() != null) {
				((VideoView) root).stopPlayback();
				// A fresh MediaPlayer is passed, where VideoView hands the listener the player
				// that played the video.
				video.getOnCompletionListener().onCompletion(new MediaPlayer());
				ended = true;
			}
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) ended |= completeVideos(g.getChildAt(i));
		}
		return ended;
	}

	/** The first shown WebView in the tree, or null. */
	public static WebView findWebView(View root) {
		if (root instanceof WebView && root.isShown()) return (WebView) root;
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = g.getChildCount() - 1; i >= 0; i--) {
				WebView w = findWebView(g.getChildAt(i));
				if (w != null) return w;
			}
		}
		return null;
	}

	/**
	 * The user follows a link in the page: the WebView asks its client first, and when the client does
	 * not take the link, loads it and reports the page start and finish, as a WebView does.
	 */
	@SuppressWarnings("deprecation")
	public static void followLink(WebView view, String url) {
		ShadowWebView shadow = shadowOf(view);
		WebViewClient client = shadow.getWebViewClient();
		if (client != null && client.shouldOverrideUrlLoading(view, url)) return;
		view.loadUrl(url);
		if (client != null) {
			// Both callbacks run at once, before followLink returns; a real WebView calls them
			// later, as the page loads.
			client.onPageStarted(view, url, null);
			client.onPageFinished(view, url);
		}
	}
}
