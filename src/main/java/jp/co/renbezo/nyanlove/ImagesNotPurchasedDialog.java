package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Default OHDialog for the images screen that only holds its owner.
 */
final class ImagesNotPurchasedDialog extends OHDialog {
	final ImagesIndex owner;
	
	ImagesNotPurchasedDialog(ImagesIndex activity) {
		super();
		this.owner = activity;
	}
}
