package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Dialog tied to a TextLinkIndex activity, with no overrides.
 */
final class TextLinkTaskOne extends OHDialog {
    final TextLinkIndex owner;

    TextLinkTaskOne(TextLinkIndex index) {
        super();
        owner = index;
    }
}
