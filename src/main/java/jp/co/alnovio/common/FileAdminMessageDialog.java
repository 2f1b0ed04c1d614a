package jp.co.alnovio.common;

/**
 * FileAdmin's plain message dialog (notices and errors), with no confirm behavior of its own.
 */
final class FileAdminMessageDialog extends OHDialog {
    final FileAdmin activity;

    FileAdminMessageDialog(FileAdmin admin) {
        // No texts are passed; the no-argument OHDialog constructor is used.
        activity = admin;
    }
}
