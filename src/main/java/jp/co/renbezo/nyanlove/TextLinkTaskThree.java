package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Dialog tied to a TextLinkIndex activity, with no overrides.
 */
final class TextLinkTaskThree extends OHDialog {
    final TextLinkIndex owner;

    TextLinkTaskThree(TextLinkIndex index) {
        super();
        owner = index;
    }
}
