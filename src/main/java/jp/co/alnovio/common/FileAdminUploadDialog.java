package jp.co.alnovio.common;

/**
 * Confirm dialog 170001 for sending the save data to the server; confirming forwards to
 * FileAdmin.prepareUpload.
 */
final class FileAdminUploadDialog extends OHDialog {
    final FileAdmin activity;

    FileAdminUploadDialog(FileAdmin admin, String message, String positiveText, String negativeText) {
        super(message, positiveText, negativeText);
        activity = admin;
    }

    @Override
    public final void onConfirm() {
        // Confirming only hands over to FileAdmin; the negative button and back do nothing.
        FileAdmin.prepareUpload(activity);
    }
}
