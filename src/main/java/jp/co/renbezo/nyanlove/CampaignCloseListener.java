package jp.co.renbezo.nyanlove;

import android.view.View;

/**
 * An OnClickListener that closes the Code Campaign screen.
 * 
 *
 */
final class CampaignCloseListener implements View.OnClickListener {
	final CodeCampaign campaign;
	
	CampaignCloseListener(CodeCampaign parentScreen) {
		campaign = parentScreen;
	}
	
	/**
	 * Closes the Code Campaign screen.
	 */
	@Override
	public void onClick(View v) { campaign.finish(); }
}
