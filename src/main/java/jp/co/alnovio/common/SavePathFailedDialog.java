/*
 * One-button message dialog of the SelectPath screen; it overrides no callbacks.
 */
package jp.co.alnovio.common;

final class SavePathFailedDialog extends OHDialog
{
	final SelectPath selectPath;
	/**
	 * Null negative text leaves only the positive button.
	 */
	SavePathFailedDialog(SelectPath selectPath, String message, String positiveText) { super(message, positiveText, null); this.selectPath = selectPath; }
}
