package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Dialog tied to a Voice activity, with no overrides.
 */
final class VoiceTaskThree extends OHDialog {
    final Voice owner;

    VoiceTaskThree(Voice voice) {
        super();
        owner = voice;
    }
}
