package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Dialog with title and message and no third text, with no overrides.
 */
final class TitleTaskOne extends OHDialog {
    final TitleActivity owner;

    TitleTaskOne(TitleActivity activity, String title, String message) {
        super(title, message, null);
        owner = activity;
    }
}
