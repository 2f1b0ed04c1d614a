/*
 * OHDialog subclass that stores its TextLinkIndex owner and overrides no callbacks.
 */
package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

final class TextLinkNoSaveDialog extends OHDialog {
    final TextLinkIndex owner;

    TextLinkNoSaveDialog(TextLinkIndex index) {
        super();
        owner = index;
    }
}
