package jp.co.alnovio.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;

/**
 * Engine debug log. In a debuggable build (OHActivity.debugLogging) the lines are collected and
 * uploadLog appends them, headed by the user's account name, to debug.log in the app's files dir.
 */
final class DebugLog {
	private static final StringBuilder buffer = new StringBuilder();
	private static Context context = null;
	private static String userName = "";
	private static boolean enabled = false;

	static void loadUserName(Context ctx) {
		context = ctx;
		try {
			// Only the first Google account is used; no account or any exception leaves the name
			// empty.
			Account[] accounts = AccountManager.get(ctx).getAccountsByType("com.google");
			userName = accounts.length > 0 ? accounts[0].name : "";
		} catch (Exception e) {
			userName = "";
		}
		// The setting is read only here and in syncDebugLogSetting, so later changes to
		// OHActivity.debugLogging need another sync.
		syncDebugLogSetting();
	}

	static void syncDebugLogSetting() {
		enabled = OHActivity.debugLogging;
	}

	/**
	 * Synchronized with uploadLog so an append cannot land between the write and the clear.
	 */
	static synchronized void log(String msg) {
		if (enabled)
			buffer.append(System.currentTimeMillis()).append('\t').append(msg).append('\n');
	}

	static void logException(Throwable err) {
		log(Log.getStackTraceString(err));
	}

	static synchronized void uploadLog() {
		if (buffer.length() == 0 || context == null)
			return;
		try {
			FileOutputStream fo = context.openFileOutput("debug.log", Context.MODE_APPEND);
			fo.write(("user=" + userName + "\n" + buffer).getBytes("UTF-8"));
			fo.close();
			// Cleared only after a successful write, so lines from a failed write stay for the
			// next upload.
			buffer.setLength(0);
		} catch (Exception e) {
			Log.e("DebugLog", "uploadLog", e);
		}
	}
}
