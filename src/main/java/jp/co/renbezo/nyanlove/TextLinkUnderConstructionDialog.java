/*
 * OHDialog subclass that stores its TextLinkIndex owner and overrides no callbacks of its own.
 */
package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

final class TextLinkUnderConstructionDialog extends OHDialog {
    final TextLinkIndex owner;

    TextLinkUnderConstructionDialog(TextLinkIndex index) {
        super();
        owner = index;
    }
}
