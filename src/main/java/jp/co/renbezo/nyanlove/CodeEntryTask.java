/*
 * Sends a campaign code to the server off the UI thread, turns the reply into an integer result,
 * then shows the matching dialog on the CodeCampaign screen or opens its result page. The request
 * query is built from the code, the saved uuid when there is one, and either
 * GameDataManager.lastError or the account name. A success reply also writes the static
 * CodeCampaign.savedUuid (and the "uuid" preference) and CodeCampaign.resultUrl, which
 * openResultPage runs after. The screen is held weakly, so the task does not keep a closed screen
 * alive.
 */
package jp.co.renbezo.nyanlove;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import jp.co.alnovio.common.DownloadService;
import jp.co.alnovio.common.GameDataManager;

final class CodeEntryTask extends AsyncTask {

	WeakReference campaignRef;

	CodeEntryTask(final CodeCampaign owner) {
		campaignRef = new WeakReference(owner);
	}

	/**
	 * Results: -2 no account name, -4 empty reply, -5 the request threw, -6 and -7 for server
	 * codes -1 and -2, -8 any other server error, 0 success.
	 */
	private static Integer requestEntry(final String[] codes) {
		final String lastError = GameDataManager.lastError;
		String param;
		// A non-null lastError becomes the whole query suffix in place of the uid parameter.
		if (lastError == null) {
			final String uid = GameDataManager.getAccountNames();
			if (uid == null) return -2;
			param = "&uid=" + uid;
		} else {
			param = lastError;
		}
		final String url;
		// The uuid parameter is sent only once a uuid has been saved; the first entry goes without
		// it.
		if (CodeCampaign.savedUuid == null || CodeCampaign.savedUuid.length() == 0) {
	        url = "https://game.example/getdata.php?" + "type=t&mode=entry" + "&code=" + codes[0] + param;
		} else {
			url = "https://game.example/getdata.php?" + "type=t&mode=entry" + "&code=" + codes[0] + "&uuid=" + CodeCampaign.savedUuid + param;
		}
		byte[] buffer;
        try {
            buffer = DownloadService.httpGetWithRetry(url, false);
            if (buffer == null || buffer.length == 0) {
            	return -4;
            }
        } catch (Exception ex) {
        	return -5;
        }
        final String line = new String(buffer);
        // A reply starting with "-" is an error whose code is the text before the first comma;
        // "-2,..." parses to -2 and returns -7.
        if (line.startsWith("-")) {
            final int errCode = Integer.parseInt(line.split(",")[0]);
            if (errCode == -1) {
                return -6;
            }
            if (errCode == -2) {
                return -7;
            }
            return -8;
        }
        // A success reply is "uuid,data"; with no comma fields[1] throws.
        final String[] fields = line.split(",");
        // Only the first uuid the server hands out is stored and committed; later replies do not
        // overwrite it.
        if ((CodeCampaign.savedUuid == "") || (CodeCampaign.savedUuid.length() <= 0)) {
        	CodeCampaign.savedUuid = fields[0];
            final SharedPreferences.Editor editor = CodeCampaign.prefs.edit();
            editor.putString("uuid", CodeCampaign.savedUuid);
            editor.commit();
        }
        CodeCampaign.resultUrl = fields[1];
        return 0;
	}

	@Override
	protected final Object doInBackground(final Object... params) {
		return requestEntry((String[])params);
	}

	@Override
	protected final void onPostExecute(final Object result) {
		final Integer res = (Integer)result;
		// The screen is null once it was collected; then no dialog is shown.
		final CodeCampaign campaign = (CodeCampaign)campaignRef.get();
		if (campaign == null) {
			return;
		}
		// The progress dialog 130001 is removed before any outcome is shown.
		campaign.removeDialog(130001);
		// Results -4, -5 and -8 have no case of their own and fall to the default dialog 100.
		switch (res) {
			case -7:
                campaign.showDialog(130006);
                break;
            case -6:
                campaign.showDialog(130005);
                break;
            case -3:
                campaign.showDialog(130009);
                break;
            case -2:
                campaign.showDialog(130007);
                break;
            case -1:
                campaign.showDialog(130004);
                break;
            case 1:
                campaign.showDialog(130003);
                break;
            case 0:
                CodeCampaign.openResultPage(campaign);
                break;
            case -9:
                campaign.showDialog(130008);
                break;
            default:
                campaign.showDialog(100);
                break;
		}
	}

}
