package jp.co.alnovio.common;

/**
 * Confirm dialog 170005 for loading the save data back from the server; confirming forwards to
 * FileAdmin.startRestore.
 */
final class FileAdminRestoreDialog  extends OHDialog {
    final FileAdmin activity;

    FileAdminRestoreDialog(FileAdmin admin, String message, String positiveText, String negativeText) {
        super(message, positiveText, negativeText);
        activity = admin;
    }

    @Override
    public final void onConfirm() {
        // The restore runs in FileAdmin; the negative button and back do nothing.
        FileAdmin.startRestore(activity);
    }
}
