package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * The Code Campaign screen's "under construction" notice; it holds its screen.
 */
final class CampaignUnderConstructionDialog extends OHDialog {
	final CodeCampaign campaign;
	
	/**
	 * Keeps the owning screen; no OHDialog callback is overridden here.
	 */
	CampaignUnderConstructionDialog(CodeCampaign parentScreen) {
		campaign = parentScreen;
	}
}
