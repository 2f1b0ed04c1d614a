package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Default dialog with no callbacks overridden.
 */
final class ImagesIdleAction extends OHDialog {
	final ImagesIndex owner;
	
	ImagesIdleAction(ImagesIndex activity) {
		super();
		this.owner = activity;
	}
}
