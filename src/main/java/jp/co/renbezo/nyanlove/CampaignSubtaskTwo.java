package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * A subtask dialog holding its Code Campaign screen.
 */
final class CampaignSubtaskTwo extends OHDialog {
	final CodeCampaign campaign;
	
	CampaignSubtaskTwo(CodeCampaign parentScreen) {
		campaign = parentScreen;
	}
}
