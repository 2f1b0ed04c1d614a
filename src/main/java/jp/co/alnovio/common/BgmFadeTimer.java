package jp.co.alnovio.common;

final class BgmFadeTimer
  implements Runnable
{
  /**
   * One fade step: volume drops by volumeStep until it falls below a step, then the pending track
   * loads at target volume.
   */
  public final void run()
  {
    GameDataManager.logMessage("OHLib", "BgmTimer:mp=" + GameDataManager.bgmPlayer + ":next=" + GameDataManager.pendingBgmName + ":Vol=" + GameDataManager.currentVolume + ":fade=" + GameDataManager.volumeStep);
    GameDataManager.handler.removeCallbacks(this);
    if (GameDataManager.currentVolume < GameDataManager.volumeStep) {
      GameDataManager.currentVolume = GameDataManager.targetVolume;
      GameDataManager.loadBgm(GameDataManager.pendingBgmName, GameDataManager.pendingBgmLoop);
      GameDataManager.currentBgm = GameDataManager.pendingBgmName;
      GameDataManager.finishFade();
    }
    else {
      GameDataManager.handler.postDelayed(this, GameDataManager.fadeInterval);
      GameDataManager.currentVolume -= GameDataManager.volumeStep;
      // Squared volume on a 0 to 100 scale, so 50 gives 0.25.
      float f = GameDataManager.currentVolume * GameDataManager.currentVolume / 10000.0F;
      GameDataManager.bgmPlayer.setVolume(f, f);
      GameDataManager.currentBgm = null;
    }
  }
}
