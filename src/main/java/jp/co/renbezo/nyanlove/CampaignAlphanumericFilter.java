/*
 * Input filter for a CodeCampaign screen that accepts a typed or pasted chunk only when all of it
 * is ASCII letters or digits.
 */
package jp.co.renbezo.nyanlove;

import android.text.InputFilter;
import android.text.Spanned;

final class CampaignAlphanumericFilter implements InputFilter {

	final CodeCampaign campaign;

	private CampaignAlphanumericFilter(final CodeCampaign owner) {
		campaign = owner;
	}

	CampaignAlphanumericFilter(final CodeCampaign owner, byte marker) {
		this(owner);
	}

	// 英数字以外の入力を拒否する
	@Override
	public final CharSequence filter(final CharSequence source, int start, int end, final Spanned dest, int dstart, int dend) {
		// The whole chunk is accepted or dropped: pasting "ab-1" inserts nothing rather than
		// "ab1", and an empty source (a deletion) returns "", which still deletes.
		return (source.toString().matches("^[a-zA-Z0-9]+$") ? source : "");
	}

}
