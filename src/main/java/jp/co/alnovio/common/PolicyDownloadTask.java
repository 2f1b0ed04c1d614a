package jp.co.alnovio.common;

import android.os.AsyncTask;

import java.nio.charset.StandardCharsets;

/**
 * Downloads the policy text named by the argument ("ppolicy") and opens the agree dialog 100003;
 * a failed download shows 100002.
 */
final class PolicyDownloadTask extends AsyncTask<String, Void, byte[]> {
    private final privacy activity;

    PolicyDownloadTask(privacy activity) {
        this.activity = activity;
    }

    @Override
    protected byte[] doInBackground(String... params) {
        // Without a stored date the policy date is fetched too, so that agreeing can store it.
        if (privacy.policyDate <= 0) {
            byte[] date = privacy.fetchBytes("type=t&mode=ppdate");
            if (date == null) {
                // A missing or unparsable date returns null, so 100002 shows instead of the
                // policy.
                return null;
            }
            try {
                privacy.policyDate = Long.parseLong(new String(date).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // params[0] names the text, e.g. "ppolicy".
        return privacy.fetchBytes("type=t&mode=" + params[0]);
    }

    @Override
    protected void onPostExecute(byte[] result) {
        if (result == null) {
            // A date fetched before a failed text download stays in policyDate, so the next try
            // skips the date fetch.
            activity.showDialog(100002);
            return;
        }
        privacy.policyText = new String(result, StandardCharsets.UTF_8);
        // Removing 100003 first makes showDialog build it again with the new text instead of
        // reusing an older dialog.
        activity.removeDialog(100003);
        activity.showDialog(100003);
    }
}
