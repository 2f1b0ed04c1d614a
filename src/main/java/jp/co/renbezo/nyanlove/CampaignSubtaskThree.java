package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * A subtask dialog holding its Code Campaign screen.
 */
final class CampaignSubtaskThree extends OHDialog {
	final CodeCampaign campaign;
	
	CampaignSubtaskThree(CodeCampaign parentScreen) {
		campaign = parentScreen;
	}
}
