package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * The Code Campaign screen's result and error notices; it holds its screen.
 */
final class CampaignResultDialog extends OHDialog {
	final CodeCampaign campaign;
	
	/**
	 * Keeps the owning screen; no OHDialog callback is overridden here.
	 */
	CampaignResultDialog(CodeCampaign parentScreen) {
		campaign = parentScreen;
	}
}
