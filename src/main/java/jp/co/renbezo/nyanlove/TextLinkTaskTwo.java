package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Dialog tied to a TextLinkIndex activity, with no overrides.
 */
final class TextLinkTaskTwo extends OHDialog {
    final TextLinkIndex owner;

    TextLinkTaskTwo(TextLinkIndex index) {
        super();
        owner = index;
    }
}
