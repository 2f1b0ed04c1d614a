package jp.co.alnovio.common;

import android.os.AsyncTask;

/**
 * Asks the server for the policy date ("ppdate"). A date newer than the agreed one shows the
 * policy again; otherwise, or when the server cannot be reached, the start-up goes on to init.
 */
final class PrivacyUpdateCheckTask extends AsyncTask<String, Void, Long> {
    private final privacy activity;

    PrivacyUpdateCheckTask(privacy activity) {
        this.activity = activity;
    }

    @Override
    protected Long doInBackground(String... params) {
        byte[] data = privacy.fetchBytes("type=t&mode=" + params[0]);
        if (data == null) {
            // No answer gives null, which counts as no newer policy.
            return null;
        }
        try {
            return Long.valueOf(Long.parseLong(new String(data).trim()));
        } catch (NumberFormatException e) {
            // A non-number answer is treated like no answer.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Long serverDate) {
        // Only a strictly newer date shows the policy again; an equal date goes on to init.
        if (serverDate != null && serverDate.longValue() > privacy.policyDate) {
            // Kept in memory only; PrivacyPolicyDialog saves it when the user agrees.
            privacy.policyDate = serverDate.longValue();
            privacy.downloadPolicy(activity);
        } else {
            // The policy was agreed before, so the game starts even when the date is unknown.
            privacy.startInit(activity);
        }
    }
}
