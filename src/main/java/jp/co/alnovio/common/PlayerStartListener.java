package jp.co.alnovio.common;

import android.media.MediaPlayer;

import java.lang.ref.WeakReference;

/**
 * Starts playback at the chosen volume once preparation finishes.
 */
final class PlayerStartListener
  implements MediaPlayer.OnPreparedListener
{
  private float volume;
  private WeakReference playerRef;

  public final void onPrepared(MediaPlayer paramMediaPlayer)
  {
    try {
      ((MediaPlayer)this.playerRef.get()).start();
      ((MediaPlayer)this.playerRef.get()).setVolume(this.volume, this.volume);
    }
    catch (Exception localException) {
      GameDataManager.logException(localException);
    }
  }

  PlayerStartListener(MediaPlayer paramMediaPlayer, float paramFloat) {
    // Silent until prepared, so playback starts at the requested volume.
    paramMediaPlayer.setVolume(0.0F, 0.0F);
    this.playerRef = new WeakReference(paramMediaPlayer);
    this.volume = paramFloat;
  }
}
