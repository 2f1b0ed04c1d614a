package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * OHDialog subclass that stores its Voice owner and overrides no callbacks.
 */
final class VoiceNotPurchasedDialog extends OHDialog {
    final Voice owner;

    VoiceNotPurchasedDialog(Voice voice) {
        super();
        owner = voice;
    }
}
