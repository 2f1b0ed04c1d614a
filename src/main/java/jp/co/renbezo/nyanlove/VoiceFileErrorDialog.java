/*
 * When the dialog is dismissed, Voice.onClosing runs on the owner and then the Voice activity is
 * finished.
 */
package jp.co.renbezo.nyanlove;

import jp.co.alnovio.common.OHDialog;

final class VoiceFileErrorDialog extends OHDialog {
    final Voice owner;

    VoiceFileErrorDialog(Voice voice, String message, String positiveText) {
        super(message, positiveText, null);
        owner = voice;
    }

    @Override
    public final void onDismissed() {
        Voice.onClosing(owner);
        owner.finish();
    }
}
