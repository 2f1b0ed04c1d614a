/*
 * Logs AdvRun's current voice and speaker values on every click, then plays a sample voice, sound
 * effect or looping background music, depending on which option row's first radio button was
 * clicked.
 */
package jp.co.renbezo.nyanlove;

import android.view.View;

import jp.co.alnovio.common.GameDataManager;

final class OptionSoundClickListener implements View.OnClickListener {
        final Option option;
        OptionSoundClickListener(Option option) { this.option = option; }
        @Override
        public final void onClick(View v) {
                Option.logMessage("option", new StringBuilder().append("iSvVoice=").append(AdvRun.voiceId).append(":").append("iSvTalkCh=").append(AdvRun.speaker).toString());

                // Views are matched by identity against the first button of rows 0, 1 and 2; any
                // other view is only logged.
                if (v == option.radioButtons[0][0])
                        GameDataManager.playVoice("stvc.ogg");
                else if (v == option.radioButtons[1][0])
                        GameDataManager.playSe("stse.ogg");
                else if (v == option.radioButtons[2][0])
                        GameDataManager.playLoopingBgm("stbgm.ogg");
        }
}
