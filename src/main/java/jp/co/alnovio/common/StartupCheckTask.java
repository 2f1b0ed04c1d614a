package jp.co.alnovio.common;

import android.os.AsyncTask;

/**
 * Frees memory behind the logos, asks the server whether a campaign runs (on every start, so that the
 * title after a first download knows it too), then runs init's start-up checks in order: storage and disk id,
 * the local data check, then the app version check (PurchaseTask.startCheck, whose answer leads
 * to the data version check). The notice popup opens once the checks have answered (see
 * init.pendingCount); on every other path it opens at once, so the dialog init keeps back is shown
 * when the popup returns.
 */
final class StartupCheckTask extends AsyncTask<Integer, Void, Void> {
    final init activity;

    StartupCheckTask(init activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Integer... params) {
        // Runs off the UI thread, so the logo stays up while memory is freed.
        System.gc();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        init a = activity;
        // init may have closed during the gc; then no check starts.
        if (a.isFinishing())
            return;
        // Started before the storage checks, so it runs whichever path follows.
        init.startEntry(a);
        if (!a.initStorage()) {
            // Several storage roots and none chosen yet: the user picks one first.
            if (GameDataManager.downloadPath == null && GameDataManager.storagePaths != null && GameDataManager.storagePaths.length > 1) {
                a.chooseSdPath();
                return;
            }
        } else if (!init.checkDataVersion() && GameDataManager.fileEntries != null) {
            // A file list from before the fixed minimum version must be deleted.
            a.showDialog(101001);
        } else {
            a.needsUpdate = !init.isDataComplete();
            // Holds back the popup until the app version check has answered.
            a.pendingCount = 1;
            PurchaseTask.startCheck();
            // Returning skips the popup here; it opens once the checks have answered.
            return;
        }
        // Reached after a storage failure with one or no root, or after the old-list dialog.
        init.openWebPopup(a);
    }
}
