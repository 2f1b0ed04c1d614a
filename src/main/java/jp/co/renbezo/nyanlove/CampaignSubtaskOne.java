package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.CommonDialog;

/**
 * A subtask for Code Campaign.
 * 
 *
 */
final class CampaignSubtaskOne extends CommonDialog {
	final CodeCampaign campaign;
	
	CampaignSubtaskOne(CodeCampaign parentScreen) {
		campaign = parentScreen;
	}
}
