package jp.co.alnovio.common;

import android.os.AsyncTask;

/**
 * Data version check: asks the server for the list version ("mode=ver") and offers the download
 * (dialog 101004) when it is newer than the local file list; otherwise, or without an answer, the
 * game starts.
 */
final class VersionCheckTask extends AsyncTask<Integer, Void, Long> {
    final init activity;

    VersionCheckTask(init activity) {
        this.activity = activity;
    }

    @Override
    protected Long doInBackground(Integer... params) {
        try {
            byte[] data = DownloadService.httpGetWithRetry("https://data.example/getdata.php?type=t&mode=ver" + (GameDataManager.lastError == null ? "" : GameDataManager.lastError), false);
            // A missing or unparsable answer gives null.
            if (data != null)
                return Long.valueOf(Long.parseLong(new String(data).trim()));
        } catch (Exception e) {
            GameDataManager.logException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Long version) {
        // Logs before the decision; version prints as null when the server gave no answer.
        GameDataManager.logMessage("init", "ver=" + version + ":" + GameDataManager.dataVersion);
        // Only a strictly newer server version offers the download; null or an equal version
        // starts the game.
        if (version != null && version.longValue() > GameDataManager.dataVersion)
            activity.showDialog(101004);
        else
            activity.proceedToMain();
    }
}
