package jp.co.alnovio.common;

/**
 * Confirm action that forwards to FileAdmin.startSave.
 */
final class AdminRefreshAction  extends OHDialog {
    final FileAdmin activity;

    AdminRefreshAction(FileAdmin fileadmin, String s, String s1, String s2) {
        super(s, s1, s2);
        activity = fileadmin;
    }

    @Override
    public final void onConfirm() {
        FileAdmin.startSave(activity);
    }
}
