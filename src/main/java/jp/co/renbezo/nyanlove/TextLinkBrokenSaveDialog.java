/*
 * OHDialog subclass that stores its TextLinkIndex owner and overrides no callbacks of its own.
 */
package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

final class TextLinkBrokenSaveDialog extends OHDialog {
    final TextLinkIndex owner;

    TextLinkBrokenSaveDialog(TextLinkIndex index) {
        super();
        owner = index;
    }
}
