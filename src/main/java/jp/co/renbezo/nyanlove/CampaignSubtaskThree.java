package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.CommonDialog;

/**
 * A subtask dialog holding its Code Campaign screen.
 */
final class CampaignSubtaskThree extends CommonDialog {
	final CodeCampaign campaign;
	
	CampaignSubtaskThree(CodeCampaign parentScreen) {
		campaign = parentScreen;
	}
}
