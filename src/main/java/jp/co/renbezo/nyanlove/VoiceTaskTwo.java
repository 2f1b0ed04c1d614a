package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Dialog tied to a Voice activity, with no overrides.
 */
final class VoiceTaskTwo extends OHDialog {
    final Voice owner;

    VoiceTaskTwo(Voice voice) {
        super();
        owner = voice;
    }
}
