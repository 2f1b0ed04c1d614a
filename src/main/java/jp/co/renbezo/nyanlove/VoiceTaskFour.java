package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Dialog tied to a Voice activity, with no overrides.
 */
final class VoiceTaskFour extends OHDialog {
    final Voice owner;

    VoiceTaskFour(Voice voice) {
        super();
        owner = voice;
    }
}
