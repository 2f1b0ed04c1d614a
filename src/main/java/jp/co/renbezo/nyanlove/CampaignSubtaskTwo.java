package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.CommonDialog;

/**
 * A subtask dialog holding its Code Campaign screen.
 */
final class CampaignSubtaskTwo extends CommonDialog {
	final CodeCampaign campaign;
	
	CampaignSubtaskTwo(CodeCampaign parentScreen) {
		campaign = parentScreen;
	}
}
