package jp.co.alnovio.common;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * Asks the server whether a campaign runs ("mode=entry") and keeps the answer in
 * GameDataManager.campaignState (1 = running), which the title reads for its campaign button.
 */
final class EntryCheckTask extends AsyncTask<String, Void, Integer> {

    /**
     * The activity is not kept; the result goes only to a static field.
     */
    EntryCheckTask(Activity activity) {
    }

    @Override
    protected Integer doInBackground(String... params) {
        // As in CodeEntryTask: the member id replaces the account names once it is known.
        String param = GameDataManager.lastError;
        if (param == null) {
            String uid = GameDataManager.getAccountNames();
            // Without account names the request goes out with no uid at all.
            param = (uid == null) ? "" : "&uid=" + uid;
        }
        try {
            // params[0] is the mode, e.g. "entry".
            byte[] data = DownloadService.httpGetWithRetry("https://game.example/getdata.php?type=t&mode=" + params[0] + param, false);
            if (data != null)
                return Integer.valueOf(Integer.parseInt(new String(data).trim()));
        } catch (Exception e) {
            GameDataManager.logException(e);
        }
        // No answer, an unparsable answer or any exception gives 0, so the campaign counts as not
        // running.
        return Integer.valueOf(0);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Runs on the UI thread, where the title reads the value.
        GameDataManager.campaignState = result.intValue();
    }
}
