// The start: a stand-in for the phone's launcher, screen, touch and activity manager. It boots
// Robolectric (the host), sets up the host (Host.setUp), builds the app's LAUNCHER activity `main`
// and then does the system's part: it follows every activity and service that the app starts or
// finishes, hands results back to the caller, answers Play's buy screen with RESULT_CANCELED, runs
// the main looper and lets background work finish between steps. It prints what each screen shows,
// saves a PNG of it into target/screens/ and takes typed commands (stdin, or a file of commands):
//   tap <text>     touch the visible view (or dialog button, menu item) showing that text
//   tapat <x> <y>  touch a point of the screen
//   back | menu    the Back key | the Menu key
//   type <text>    type into the focused (or first) text field, replacing its text
//   link <url>     the shown WebView follows that link
//   wait <ms>      let time pass (the looper clock); a playing video reaches its end
//   show | quit
// Every screen and decision is the app's own code; this class only plays the host.
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public final class Launcher {
	public static final String LAUNCHER_ACTIVITY = "jp.co.renbezo.nyanlove.main";
	/**
	 * The 1280x720 landscape screen the game lays itself out for. "large": on an xlarge screen Android
	 * refuses the options menu panel to apps built for Honeycomb and later, and the story's menu is one.
	 */
	public static final String QUALIFIERS = "w1280dp-h720dp-large-land-mdpi";

	public static void main(String[] args) {
		if (args.length > 0) System.setProperty("host.commands", args[0]);  // or -Dhost.commands=FILE
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure f : result.getFailures()) System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = QUALIFIERS, shadows = Device.ManagedDialogs.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		@Test
		public void run() throws Exception {
			if (Boolean.getBoolean("host.log")) {
				// -Dhost.log=true: the app's log on stdout, as from a debuggable build (its own debug log switch)
				ShadowLog.stream = System.out;
				RuntimeEnvironment.getApplication().getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
			}
			Host.setUp();
			Launcher phone = new Launcher(true);
			phone.start();
			String file = System.getProperty("host.commands");
			BufferedReader in = new BufferedReader(new InputStreamReader(file != null ? new FileInputStream(file) : System.in, "UTF-8"));
			BlockingQueue<String> lines = new LinkedBlockingQueue<>();
			Thread reader = new Thread(() -> {
				try {
					for (String l; (l = in.readLine()) != null; ) lines.add(l);
				} catch (java.io.IOException e) {
					// end of input
				}
				lines.add("quit");
			}, "host-stdin");
			reader.setDaemon(true);
			reader.start();
			while (!phone.closed()) {
				// The phone lives on while no command comes: its looper runs, the clock stands.
				String line = lines.poll(50, TimeUnit.MILLISECONDS);
				if (line == null) {
					phone.tick();
					continue;
				}
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				if (line.equals("quit")) break;
				System.out.println("> " + line);
				phone.command(line);
			}
			phone.shutDown();
		}
	}

	/** One screen in the activity stack: an app activity, or a screen outside the app (browser, store). */
	private static final class Entry {
		ActivityController<? extends Activity> controller;
		Activity activity;
		Intent outside;
		Entry caller;
		int requestCode = -1;
		int state; // 1 created, 2 started, 3 resumed, 4 paused, 5 stopped
		final List<Object[]> results = new ArrayList<>();
	}

	private static final int CREATED = 1, STARTED = 2, RESUMED = 3, PAUSED = 4, STOPPED = 5;

	private final boolean print;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Entry> stack = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<Object, Boolean> answeredBuys = new IdentityHashMap<>();
	private final List<Object[]> pendingBuys = new ArrayList<>();
	private int startId, shot, toasts;
	private String shown = "";
	private boolean wasOpen;
	private boolean background; // the app moved its task behind the home screen (moveTaskToBack)
	private final StringBuilder events = new StringBuilder();

	/** @param print print each screen and save its PNG (the launcher); tests read screen() instead. */
	public Launcher(boolean print) {
		this.print = print;
	}

	/** Starts the app as the phone's launcher does: `main` with MAIN/LAUNCHER, then settles. */
	public Activity start() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName(app, LAUNCHER_ACTIVITY);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launch(intent, null, -1);
		settle();
		return top();
	}

	/** Runs one command line (see the head of this file), settles and shows the screen. */
	public void command(String line) {
		String[] w = line.trim().split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		boolean done = true;
		switch (w[0]) {
		case "tap": done = tap(arg); break;
		case "tapat": {
			String[] xy = arg.split("\\s+");
			touchScreen(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
			break;
		}
		case "back": key(KeyEvent.KEYCODE_BACK); break;
		case "menu": key(KeyEvent.KEYCODE_MENU); break;
		case "type": done = type(arg); break;
		case "link": done = link(arg); break;
		case "wait": pass(Long.parseLong(arg.trim())); break;
		case "show": break;
		default: note("(unknown command: " + w[0] + ")"); done = false;
		}
		if (!done && print) System.out.println("(nothing done)");
		settle();
	}

	/** The activity in front, or null when the app is closed or in the background, or a screen outside the app is in front. */
	public Activity top() {
		Entry e = topEntry();
		return e == null || background ? null : e.activity;
	}

	/** True once the app has no activity left, or has moved its task to the back. */
	public boolean closed() {
		return wasOpen && (stack.isEmpty() || background);
	}

	public void shutDown() {
		for (ServiceController<? extends Service> s : services.values()) s.destroy();
		services.clear();
	}

	// ---------------------------------------------------------------- the activity manager's part

	private Entry topEntry() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	private void launch(Intent intent, Entry caller, int requestCode) {
		ComponentName cn = intent.getComponent();
		if (cn == null) cn = intent.resolveActivity(app.getPackageManager());
		Class<? extends Activity> cls = null;
		if (cn != null && cn.getPackageName().equals(app.getPackageName())) {
			try {
				cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("activity not found: " + cn, e);
			}
		}
		Entry front = topEntry();
		if (front != null && front.state == RESUMED) pause(front);
		if (cls != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
				&& (intent.getFlags() & Intent.FLAG_ACTIVITY_MULTIPLE_TASK) == 0) {
			// CLEAR_TOP: an instance of the same activity and all above it are finished (standard launch mode).
			for (int i = 0; i < stack.size(); i++) {
				Entry e = stack.get(i);
				if (e.activity != null && e.activity.getClass() == cls) {
					for (int j = i; j < stack.size(); j++) if (stack.get(j).activity != null) stack.get(j).activity.finish();
					break;
				}
			}
		}
		Entry e = new Entry();
		e.caller = caller;
		e.requestCode = requestCode;
		// Only an entry is kept for another package's activity and none of its code runs, unlike
		// Android, which starts that app's activity.
		if (cls == null) {
			e.outside = intent;
			note("(outside the app: " + intent + ")");
			stack.add(e);
			return;
		}
		wasOpen = true;
		e.controller = Robolectric.buildActivity(cls, intent);
		e.activity = e.controller.get();
		if (caller != null && caller.activity != null) shadowOf(e.activity).setCallingActivity(caller.activity.getComponentName());
		stack.add(e);
		e.controller.create();
		e.state = CREATED;
		if (e.activity.isFinishing()) return;
		e.controller.start();
		e.state = STARTED;
		if (e.activity.isFinishing()) return;
		e.controller.postCreate(null).resume().visible();
		e.state = RESUMED;
	}

	private void pause(Entry e) {
		if (e.controller != null) e.controller.pause();
		e.state = PAUSED;
	}

	private void stop(Entry e) {
		if (e.state == RESUMED) pause(e);
		if (e.controller != null && (e.state == PAUSED || e.state == STARTED)) e.controller.stop();
		e.state = STOPPED;
	}

	private void resume(Entry e) {
		if (e.controller == null) {
			e.state = RESUMED;
			return;
		}
		if (e.state == STOPPED) e.controller.restart();
		for (Object[] r : e.results) shadowOf(e.activity).callOnActivityResult((Integer) r[0], (Integer) r[1], (Intent) r[2]);
		e.results.clear();
		if (e.activity.isFinishing()) return;
		e.controller.resume();
		e.state = RESUMED;
	}

	private static boolean translucent(Entry e) {
		if (e.activity == null) return false;
		TypedArray a = e.activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
		boolean t = a.getBoolean(0, false);
		a.recycle();
		return t;
	}

	/** Finishes what the app finished and brings the stack to the states the system gives it. */
	private boolean arrange() {
		boolean changed = false;
		// moveTaskToBack: the app's task goes behind the home screen; its screens are stopped, none resumes.
		for (Entry e : stack) background |= e.activity != null && shadowOf(e.activity).isTaskMovedToBack();
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry e = stack.get(i);
			if (e.activity == null || !e.activity.isFinishing()) continue;
			changed = true;
			if (e.caller != null && e.requestCode >= 0 && stack.contains(e.caller)) {
				ShadowActivity s = shadowOf(e.activity);
				e.caller.results.add(new Object[] {e.requestCode, s.getResultCode(), s.getResultIntent()});
			}
			if (i == stack.size() - 1 && e.state == RESUMED) pause(e);
			stack.remove(i);
			Entry below = topEntry();
			if (i == stack.size() && below != null && below.state != RESUMED && !background) resume(below);
			if (e.state == PAUSED || e.state == STARTED) e.controller.stop();
			e.controller.destroy();
		}
		Entry front = topEntry();
		if (front != null && !background && front.state != RESUMED && !(front.activity != null && front.activity.isFinishing())) {
			resume(front);
			changed = true;
		}
		// Screens covered by an opaque screen are stopped; those under a translucent one only paused.
		boolean covered = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry e = stack.get(i);
			if (i < stack.size() - 1 || background) {
				if (e.state == RESUMED) pause(e);
				if ((covered || background) && e.state != STOPPED) stop(e);
			}
			covered |= !translucent(e);
		}
		return changed;
	}

	/** Starts what the app asked for: activities (with their request codes), services, Play's buy screen. */
	private boolean startRequested() {
		boolean changed = false;
		ShadowApplication sa = shadowOf(app);
		for (Entry e : new ArrayList<>(stack)) {
			if (e.activity == null) continue;
			ShadowActivity.IntentSenderRequest r = shadowOf(e.activity).getLastIntentSenderRequest();
			if (r != null && !answeredBuys.containsKey(r)) {
				answeredBuys.put(r, true);
				pendingBuys.add(new Object[] {e, r});
			}
		}
		ShadowActivity.IntentForResult next;
		while ((next = sa.getNextStartedActivityForResult()) != null) {
			changed = true;
			ComponentName cn = next.intent.getComponent();
			boolean own = cn != null && cn.getPackageName().equals(app.getPackageName());
			// While a buy is pending, every activity of another package is dropped, not only
			// Play's screen, unlike Android, which would start each of them.
			if (!own && !pendingBuys.isEmpty()) continue; // Play's buy screen, answered below
			Entry caller = next.requestCode >= 0 ? topEntry() : null;
			launch(next.intent, caller, next.requestCode);
		}
		sa.clearNextStartedActivities();
		// Every buy flow is answered RESULT_CANCELED at once and nothing is bought, unlike Play,
		// which shows its screen and gives RESULT_OK for a purchase.
		for (Object[] b : pendingBuys) {
			Entry e = (Entry) b[0];
			note("(Play's buy screen: cancelled)");
			e.results.add(new Object[] {((ShadowActivity.IntentSenderRequest) b[1]).requestCode, Activity.RESULT_CANCELED, null});
			if (stack.contains(e) && e.state == RESUMED) {
				pause(e);
				resume(e);
			}
			changed = true;
		}
		pendingBuys.clear();
		Intent si;
		while ((si = sa.getNextStartedService()) != null) {
			changed = true;
			ComponentName cn = si.getComponent();
			if (cn == null || !cn.getPackageName().equals(app.getPackageName())) continue; // Play's own (bound by Billing)
			ServiceController<? extends Service> sc = services.get(cn.getClassName());
			if (sc == null) {
				try {
					sc = Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class), si).create();
				} catch (ClassNotFoundException ex) {
					throw new IllegalStateException("service not found: " + cn, ex);
				}
				services.put(cn.getClassName(), sc);
			}
			// One startId counter is shared by all services, where Android counts per service, so
			// a service's first start can get an id above 1.
			sc.withIntent(si).startCommand(0, ++startId);
		}
		while ((si = sa.getNextStoppedService()) != null) {
			ServiceController<? extends Service> sc = si.getComponent() == null ? null : services.remove(si.getComponent().getClassName());
			if (sc != null) sc.destroy();
		}
		for (String name : new ArrayList<>(services.keySet())) {
			if (shadowOf(services.get(name).get()).isStoppedBySelf()) services.remove(name).destroy();
		}
		return changed;
	}

	/** Runs the main looper and waits for the app's background work until all is quiet (at most 10 s). */
	public void settle() {
		long end = System.currentTimeMillis() + 10000;
		int quiet = 0;
		while (quiet < 10 && System.currentTimeMillis() < end) {
			if (step() || appThreadsBusy()) quiet = 0;
			else quiet++;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		if (print) show();
	}

	/** While no command comes: runs what is due and shows the screen again when it changed. */
	public void tick() {
		step();
		if (print && !screen().equals(shown)) show();
	}

	private boolean step() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		boolean changed = startRequested();
		changed |= arrange();
		return changed || !shadowOf(android.os.Looper.getMainLooper()).isIdle();
	}

	/** True while a thread other than the main one runs the app's code (AsyncTask, download thread). */
	private static boolean appThreadsBusy() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey() == Thread.currentThread()) continue;
			for (StackTraceElement f : t.getValue()) {
				if (f.getClassName().startsWith("jp.co.") || f.getClassName().startsWith("it.dorlatro.")) return true;
			}
		}
		return false;
	}

	/** Lets time pass on the looper clock, in steps, with background work running between them. */
	private void pass(long ms) {
		for (long t = 0; t < ms; t += 100) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - t)));
			startRequested();
			arrange();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
		for (View w : windows(topEntry())) if (Device.completeVideos(w)) note("(the video ended)");
	}

	// ---------------------------------------------------------------- the screen

	/** The windows of an activity from back to front: its own window, then its dialogs and panels. */
	private static List<View> windows(Entry e) {
		List<View> list = new ArrayList<>();
		if (e == null || e.activity == null) return list;
		View decor = e.activity.getWindow().getDecorView();
		list.add(decor);
		Object token = e.activity.getWindow().getAttributes().token;
		for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (v == decor || v.getVisibility() != View.VISIBLE || !v.isAttachedToWindow()) continue;
			Object t = v.getLayoutParams() instanceof WindowManager.LayoutParams ? ((WindowManager.LayoutParams) v.getLayoutParams()).token : null;
			// Dialogs carry the activity's context or token, panels its window's token.
			if (activityOf(v.getContext()) == e.activity || (t != null && (t == token || t == decor.getWindowToken()))) list.add(v);
		}
		return list;
	}

	private static Activity activityOf(Context c) {
		while (c instanceof ContextWrapper) {
			if (c instanceof Activity) return (Activity) c;
			c = ((ContextWrapper) c).getBaseContext();
		}
		return null;
	}

	private static int screenW() {
		return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
	}

	private static int screenH() {
		return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
	}

	/** Where a window lies on the screen, from its layout gravity (dialogs centred, panels at the bottom). */
	private static Rect frame(View w) {
		Rect out = new Rect();
		int gravity = Gravity.CENTER;
		int x = 0, y = 0;
		if (w.getLayoutParams() instanceof WindowManager.LayoutParams) {
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
			if (lp.gravity != 0) gravity = lp.gravity;
			x = lp.x;
			y = lp.y;
		}
		Gravity.apply(gravity, w.getWidth(), w.getHeight(), new Rect(0, 0, screenW(), screenH()), x, y, out);
		return out;
	}

	/** The screen as text: the activity, then each window's visible texts and buttons. */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		Entry e = topEntry();
		if (e == null) return "(the app is closed)\n";
		if (background) return "(the app is in the background)\n";
		if (e.activity == null) return "== outside the app: " + e.outside + "\n";
		sb.append("== ").append(e.activity.getClass().getName().replaceFirst("^jp\\.co\\.renbezo\\.nyanlove\\.", "")).append('\n');
		List<View> ws = windows(e);
		for (int i = 0; i < ws.size(); i++) {
			if (i > 0) sb.append("-- window ").append(i).append(" (dialog or menu)\n");
			describe(ws.get(i), sb, "  ");
		}
		return sb.toString();
	}

	private static void describe(View v, StringBuilder sb, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof WebView) {
			sb.append(indent).append("[WebView ").append(shadowOf((WebView) v).getLastLoadedUrl()).append("]\n");
			return;
		}
		if (v.getWidth() == 0 || v.getHeight() == 0) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (v instanceof EditText) sb.append(indent).append("[input: ").append(t).append("]\n");
			else if (t != null && t.length() > 0) {
				boolean button = v.isClickable() || touchable(v);
				sb.append(indent).append(button ? "[" : "").append(t.toString().replace("\n", "\n" + indent)).append(button ? "]" : "").append('\n');
			}
		} else if (!(v instanceof ViewGroup) && (v.hasOnClickListeners() || touchable(v))) {
			int[] p = new int[2];
			v.getLocationInWindow(p);
			sb.append(indent).append("[picture ").append(p[0]).append(',').append(p[1]).append(' ')
					.append(v.getWidth()).append('x').append(v.getHeight()).append("]\n");
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) describe(g.getChildAt(i), sb, indent);
		}
	}

	private static boolean touchable(View v) {
		Object info = ReflectionHelpers.getField(v, "mListenerInfo");
		return info != null && ReflectionHelpers.getField(info, "mOnTouchListener") != null;
	}

	/** Prints the screen and saves it as target/screens/NNN-name.png. */
	public void show() {
		System.out.print(events);
		events.setLength(0);
		shown = screen();
		System.out.print(shown);
		List<Toast> toastList = shadowOf(app).getShownToasts();
		if (toasts < toastList.size()) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		toasts = toastList.size();
		Entry e = topEntry();
		if (e == null || e.activity == null) return;
		try {
			Bitmap bmp = Bitmap.createBitmap(screenW(), screenH(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmp);
			c.drawColor(Color.BLACK);
			int first = stack.size() - 1;
			while (first > 0 && translucent(stack.get(first)) && stack.get(first - 1).activity != null) first--;
			for (int i = first; i < stack.size(); i++) {
				for (View w : windows(stack.get(i))) {
					Rect f = frame(w);
					if (w.getLayoutParams() instanceof WindowManager.LayoutParams
							&& (((WindowManager.LayoutParams) w.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
						c.drawColor(Color.argb((int) (255 * ((WindowManager.LayoutParams) w.getLayoutParams()).dimAmount), 0, 0, 0));
					}
					c.save();
					c.translate(f.left, f.top);
					w.draw(c);
					c.restore();
				}
			}
			File dir = new File("target/screens");
			dir.mkdirs();
			File png = new File(dir, String.format("%03d-%s.png", ++shot, e.activity.getClass().getSimpleName()));
			try (OutputStream os = new FileOutputStream(png)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
			System.out.println("(screen saved: " + png.getPath() + ")");
		} catch (Exception ex) {
			System.out.println("(no picture: " + ex + ")");
		}
	}

	private void note(String s) {
		events.append(s).append('\n');
	}

	// ---------------------------------------------------------------- touch and keys

	private boolean tap(String text) {
		List<View> ws = windows(topEntry());
		if (ws.isEmpty()) return false;
		View w = ws.get(ws.size() - 1); // only the front window takes touches, or the first behind popups that let them through
		for (int i = ws.size() - 2; i >= 0 && find(w, text, false) == null && letsTouchesThrough(w); i--) w = ws.get(i);
		View v = find(w, text, true);
		if (v == null) v = find(w, text, false);
		if (v == null) {
			note("(no visible \"" + text + "\" on the front window)");
			return false;
		}
		int[] p = new int[2];
		v.getLocationInWindow(p);
		touch(w, p[0] + v.getWidth() / 2f, p[1] + v.getHeight() / 2f);
		return true;
	}

	private static View find(View v, String text, boolean exact) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = g.getChildCount() - 1; i >= 0; i--) {
				View f = find(g.getChildAt(i), text, exact);
				if (f != null) return f;
			}
		}
		if (v instanceof TextView && !(v instanceof EditText) && v.getWidth() > 0) {
			String t = String.valueOf(((TextView) v).getText());
			if (exact ? t.equals(text) : t.contains(text)) return v;
		}
		return null;
	}

	private void touchScreen(float x, float y) {
		List<View> ws = windows(topEntry());
		for (int i = ws.size() - 1; i >= 0; i--) {
			View w = ws.get(i);
			Rect f = frame(w);
			// A window that is not touch-modal (a popup such as a text field's cursor handle) lets a touch outside it through.
			if (i > 0 && !f.contains((int) x, (int) y) && letsTouchesThrough(w)) continue;
			touch(w, x - f.left, y - f.top);
			return;
		}
	}

	private static boolean letsTouchesThrough(View window) {
		return window.getLayoutParams() instanceof WindowManager.LayoutParams && (((WindowManager.LayoutParams) window.getLayoutParams()).flags
				& (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)) != 0;
	}

	/** A finger down and up at a point of a window (window coordinates), as the touch screen sends it. */
	private void touch(View window, float x, float y) {
		long down = SystemClock.uptimeMillis();
		dispatch(window, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		dispatch(window, MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// A list row acts once its pressed state has been shown (the tap timeout after the finger went down)
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private void dispatch(View window, MotionEvent ev) {
		ev.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
		window.dispatchPointerEvent(ev);
		ev.recycle();
	}

	private void key(int code) {
		Entry e = topEntry();
		if (e != null && e.activity == null) {
			if (code == KeyEvent.KEYCODE_BACK) {
				// Back from a screen outside the app returns to the app.
				stack.remove(e);
				if (e.caller != null && e.requestCode >= 0) e.caller.results.add(new Object[] {e.requestCode, Activity.RESULT_CANCELED, null});
				Entry below = topEntry();
				if (below != null) resume(below);
			}
			return;
		}
		List<View> ws = windows(e);
		if (ws.isEmpty()) return;
		View w = ws.get(ws.size() - 1);
		long t = SystemClock.uptimeMillis();
		w.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		w.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
	}

	private boolean type(String text) {
		List<View> ws = windows(topEntry());
		if (ws.isEmpty()) return false;
		View w = ws.get(ws.size() - 1);
		View focus = w.findFocus();
		// A text field's cursor handle (a popup window) sits in front of the field's own window.
		for (int i = ws.size() - 2; focus == null && i >= 0 && firstEdit(w) == null; i--) focus = (w = ws.get(i)).findFocus();
		EditText edit = focus instanceof EditText ? (EditText) focus : firstEdit(w);
		if (edit == null) {
			note("(no text field)");
			return false;
		}
		edit.requestFocus();
		// The keyboard replaces the text; the field's input filters see every character as typed.
		edit.getText().clear();
		for (int i = 0; i < text.length(); i++) {
			int at = Math.max(edit.getSelectionStart(), 0);
			edit.getText().replace(at, Math.max(edit.getSelectionEnd(), at), text.substring(i, i + 1));
		}
		return true;
	}

	private static EditText firstEdit(View v) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				EditText e = firstEdit(g.getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}

	private boolean link(String url) {
		List<View> ws = windows(topEntry());
		for (int i = ws.size() - 1; i >= 0; i--) {
			WebView wv = Device.findWebView(ws.get(i));
			if (wv != null) {
				Device.followLink(wv, url);
				return true;
			}
		}
		note("(no WebView shown)");
		return false;
	}
}
