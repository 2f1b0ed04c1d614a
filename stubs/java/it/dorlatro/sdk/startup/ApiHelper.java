/*
 * Stand-in for the outside DorlaTro tracking SDK (class it.dorlatro.sdk.startup.ApiHelper).
 * Keeps the SDK's stored values in the app's preferences and builds request URLs; it sends
 * nothing out. setContext is the SDK's start entry that the app calls before InitTask.
 */
package it.dorlatro.sdk.startup;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Map;
import java.util.SortedMap;

public final class ApiHelper {
    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences("dorlatro_sdk", Context.MODE_PRIVATE);
    }

    static String getStoredValue(String key) {
        return context == null ? null : prefs().getString(key, null);
    }

    static void storeValue(String key, String value) {
        if (context != null)
            prefs().edit().putString(key, value).commit();
    }

    static String buildUrl(String path) {
        return (SdkConfig.sslEnabled ? "https" : "http") + "://sdk.dorlatro.example/" + path;
    }

    static String buildParams(SortedMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0)
                    sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    static void logMessage(String msg) {
        Log.d("DorlaTro", msg);
    }

    static boolean isConnected() {
        if (context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
