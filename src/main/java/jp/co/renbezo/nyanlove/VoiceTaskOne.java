package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

/**
 * Dialog tied to a Voice activity, with no overrides.
 */
final class VoiceTaskOne extends OHDialog {
    final Voice owner;

    VoiceTaskOne(Voice voice) {
        super();
        owner = voice;
    }
}
