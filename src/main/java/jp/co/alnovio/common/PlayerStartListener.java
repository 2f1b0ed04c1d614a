/*
 * Prepared callback that starts a weakly held MediaPlayer and then applies the stored volume. The
 * constructor mutes the player first, so it stays silent until it is prepared, and any exception
 * from starting is logged rather than thrown.
 */
package jp.co.alnovio.common;

import android.media.MediaPlayer;

import java.lang.ref.WeakReference;

final class PlayerStartListener
  implements MediaPlayer.OnPreparedListener
{
  private float volume;
  private WeakReference playerRef;

  public final void onPrepared(MediaPlayer player)
  {
    try {
      ((MediaPlayer)this.playerRef.get()).start();
      ((MediaPlayer)this.playerRef.get()).setVolume(this.volume, this.volume);
    }
    catch (Exception e) {
      GameDataManager.logException(e);
    }
  }

  PlayerStartListener(MediaPlayer player, float volume) {
    player.setVolume(0.0F, 0.0F);
    this.playerRef = new WeakReference(player);
    this.volume = volume;
  }
}
