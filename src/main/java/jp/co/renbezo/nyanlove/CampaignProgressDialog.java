package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * The Code Campaign screen's progress dialog, shown while a code is checked.
 * 
 *
 */
final class CampaignProgressDialog extends OHDialog {
	final CodeCampaign campaign;
	
	/**
	 * Keeps the owning screen; no OHDialog callback is overridden here.
	 */
	CampaignProgressDialog(CodeCampaign parentScreen) {
		campaign = parentScreen;
	}
}
