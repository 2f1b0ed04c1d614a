package jp.co.alnovio.common;

final class PathPickerDialog extends OHDialog
{
	final SelectPath selectPath;
	PathPickerDialog(SelectPath selectPath, String title, String message) { super(title, message, null); this.selectPath = selectPath; }
}
