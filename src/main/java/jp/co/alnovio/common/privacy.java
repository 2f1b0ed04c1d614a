/*
 * Activity that shows a privacy policy for agreement and can then hand over to the init activity.
 * onCreate stores opmovie as true and reads the saved policy date ppdate. With no saved date it
 * shows the connect notice 100001; otherwise it runs PrivacyUpdateCheckTask. Static helpers let
 * the tasks and dialogs act on this activity: downloadPolicy starts fetching the policy, startInit
 * moves on to init, and exitUnlessPending leaves the app. downloadBytes does the HTTP fetch behind
 * fetchBytes.
 */
package jp.co.alnovio.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.SSLProtocolException;

public class privacy extends OHActivity {
    /**
     * Static, so it outlives this instance; a value of 0 or less sends onCreate to the connect
     * dialog.
     */
    static long policyDate;
    /**
     * Body text of the policy dialog 100003, which has agree and disagree buttons.
     */
    static String policyText;
    private final String appTitle = appName;

    private final int lastCode;
    private final long startTime;
    /**
     * Set by markExitPending and consumed by exitUnlessPending.
     */
    boolean exitPending;
    static SharedPreferences prefs;

    public privacy() {
        this.lastCode = -1;
        this.startTime = 0;
        this.exitPending = false;
    }

    static void downloadPolicy(privacy activity) {
        // Runs PolicyDownloadTask with the query ppolicy.
        new PolicyDownloadTask(activity).execute(new String[]{"ppolicy"});
    }

    /**
     * Passes the current activity on to init, starts init, and then finishes this screen so that
     * back does not return to it.
     */
    static void startInit(privacy activity) {
        init.setCurrentActivity(getCurrentActivity());
        activity.startActivity(new Intent(activity.getApplicationContext(), init.class));
        activity.finish();
    }

    static byte[] fetchBytes(String query) {
        return downloadBytes(query);
    }

    // a pending flag swallows one exit request
    static void exitUnlessPending(privacy activity) {
        // For example, after markExitPending the first call only clears the flag; the second call
        // sets RESULT_OK, moves the task to the back and finishes.
        if (activity.exitPending) {
            activity.exitPending = false;
        } else {
            activity.setResult(Activity.RESULT_OK);
            activity.moveTaskToBack(true);
            activity.finish();
        }
    }

    static void markExitPending(privacy activity) {
        activity.exitPending = true;
    }

    /**
     * Makes one HTTP GET with the query appended and 30-second connect and read timeouts. It
     * returns the whole body, or null on a non-200 status, a missing or zero Content-Length, any
     * exception, or a malformed URL.
     */
    private static byte[] downloadBytes(String query) {
        byte[] result;
        int byteRead;
        DataInputStream in;
        int sslErrors = 0;

        result = null;
        final URL url;
        try {
            url = new URL("https://files.game-server.example/apps/getdata.php?" + query);

            // The loop condition allows a single attempt.
            for (int tries = 0; tries <= 0 && result == null; tries++) {
                try {
                    HttpURLConnection urlConn = null;
                    urlConn = (HttpURLConnection) url.openConnection();
                    urlConn.setConnectTimeout(30000);
                    urlConn.setReadTimeout(30000);
                    urlConn.setRequestMethod("GET");
                    urlConn.setDoOutput(false);
                    urlConn.setDoInput(true);
                    int status = urlConn.getResponseCode();
                    int length = urlConn.getContentLength();
                    // The body is read only for status 200 with a positive length, and that length
                    // also sizes the buffer.
                    if (!(status != HttpURLConnection.HTTP_OK || length <= 0)) {
                        result = new byte[length];
                        InputStream stream = urlConn.getInputStream();
                        byteRead = 0;
                        in = new DataInputStream(stream);
                        // read may return fewer bytes than asked for, so it is called again from
                        // the offset reached until the buffer is full.
                        while (byteRead < length) {
                            byteRead += in.read(result, byteRead, length - byteRead);
                        }
                        in.close();
                    }
                    urlConn.disconnect();
                } catch (SSLProtocolException e) {
                    e.printStackTrace();
                    result = null;
                    sslErrors++;
                } catch (Exception e) {
                    e.printStackTrace();
                    result = null;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen with no title bar; requestWindowFeature runs before setContentView, as
        // Android requires.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        appContext = getApplicationContext();
        setContentView(new RelativeLayout(appContext), new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        policyDate = prefs.getLong("ppdate", 0);
        // opmovie is stored as true on every start here; the download screen reads it to choose
        // main's mode.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("opmovie", true);
        editor.commit();

        // With no saved date the user is asked to connect first; otherwise the update task runs
        // with the query key ppdate.
        if (policyDate <= 0) {
            showDialog(100001);
        } else {
            new PrivacyUpdateCheckTask(this).execute("ppdate");
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        String message = null;
        // 100001 and 100003 return their own dialogs; 100002 only sets a message, which the last
        // line wraps in a server error dialog; any other id goes to the base class.
        switch (id) {
            case 100001:
                return new PrivacyConnectDialog(this, this.appTitle, "インターネットに接続します。", "OK").show(this, false);
            case 100002:
                message = "サーバーに接続できませんでした。";
                break;
            case 100003:
                return new PrivacyPolicyDialog(this, policyText, "同意する", "同意しない").show(this, false);
        }
        return message != null ? new PrivacyServerErrorDialog(this).show(this, message, "OK", null, false) : super.onCreateDialog(id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing for any reason ends the screen unless it is already finishing.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
