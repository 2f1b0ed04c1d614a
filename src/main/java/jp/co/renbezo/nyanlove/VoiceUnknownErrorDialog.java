package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * OHDialog subclass that stores its Voice owner and overrides no callbacks.
 */
final class VoiceUnknownErrorDialog extends OHDialog {
    final Voice owner;

    VoiceUnknownErrorDialog(Voice voice) {
        super();
        owner = voice;
    }
}
