package jp.co.alnovio.common;

/**
 * Dialog bound to FileAdmin that adds no confirm behavior of its own.
 */
final class AdminDefaultAction extends OHDialog {
    final FileAdmin activity;

    AdminDefaultAction(FileAdmin fileadmin) {
        activity = fileadmin;
    }
}
