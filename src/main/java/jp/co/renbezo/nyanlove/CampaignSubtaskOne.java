package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * A subtask for Code Campaign.
 * 
 *
 */
final class CampaignSubtaskOne extends OHDialog {
	final CodeCampaign campaign;
	
	CampaignSubtaskOne(CodeCampaign parentScreen) {
		campaign = parentScreen;
	}
}
