package jp.co.alnovio.common;

/**
 * Confirm action that forwards to FileAdmin.prepareUpload.
 */
final class AdminCleanupAction extends OHDialog {
    final FileAdmin activity;

    AdminCleanupAction(FileAdmin fileadmin, String s, String s1, String s2) {
        super(s, s1, s2);
        activity = fileadmin;
    }

    @Override
    public final void onConfirm() {
        FileAdmin.prepareUpload(activity);
    }
}
