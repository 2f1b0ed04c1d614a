/*
 * Confirms a chosen download folder. onConfirm commits the path under the "dlpath" preference, and
 * on success finishes SelectPath with RESULT_OK.
 */
package jp.co.alnovio.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class SavePathDialog extends OHDialog
{
	final SelectPath selectPath;
	private final String savePath;
	SavePathDialog(SelectPath selectPath, String message, String positiveText, String negativeText, String path) { super(message, positiveText, negativeText);
		this.selectPath = selectPath;
		savePath = path;
	}
	
	@Override
	public final void onConfirm()
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SelectPath.appContext).edit();
		editor.putString("dlpath", savePath);
		if(!editor.commit())
		{
			// When the commit fails, the key is cleared and SelectPath shows dialog 103001 instead
			// of finishing.
			editor.putString("dlpath", null);
			editor.commit();
			selectPath.showDialog(103001);
		} else
		{
			selectPath.setResult(Activity.RESULT_OK);
			selectPath.finish();
		}
	}
}
