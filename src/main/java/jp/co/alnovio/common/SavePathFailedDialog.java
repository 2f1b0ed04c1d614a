package jp.co.alnovio.common;

final class SavePathFailedDialog extends OHDialog
{
	final SelectPath selectPath;
	SavePathFailedDialog(SelectPath selectPath, String title, String message) { super(title, message, null); this.selectPath = selectPath; }
}
