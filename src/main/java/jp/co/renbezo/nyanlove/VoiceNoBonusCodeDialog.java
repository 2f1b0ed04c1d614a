package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * OHDialog subclass that stores its Voice owner and overrides no callbacks.
 */
final class VoiceNoBonusCodeDialog extends OHDialog {
    final Voice owner;

    VoiceNoBonusCodeDialog(Voice voice) {
        super();
        owner = voice;
    }
}
