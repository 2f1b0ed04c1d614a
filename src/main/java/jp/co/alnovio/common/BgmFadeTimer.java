package jp.co.alnovio.common;

final class BgmFadeTimer
  implements Runnable
{
  /**
   * One fade step: volume drops by volumeDelta until it falls below a step, then the pending track
   * loads at target volume.
   */
  public final void run()
  {
    GameDataManager.logMessage("OHLib", "BgmTimer:mp=" + GameDataManager.bgmPlayer + ":next=" + GameDataManager.nextBgmFile + ":Vol=" + GameDataManager.volume + ":fade=" + GameDataManager.volumeDelta);
    GameDataManager.handler.removeCallbacks(this);
    if (GameDataManager.volume < GameDataManager.volumeDelta) {
      GameDataManager.volume = GameDataManager.fullVolume;
      GameDataManager.loadBgm(GameDataManager.nextBgmFile, GameDataManager.nextBgmLoop);
      GameDataManager.currentBgm = GameDataManager.nextBgmFile;
      GameDataManager.finishFade();
    }
    else {
      GameDataManager.handler.postDelayed(this, GameDataManager.bgmFadetime);
      GameDataManager.volume -= GameDataManager.volumeDelta;
      // Squared volume on a 0 to 100 scale, so 50 gives 0.25.
      float fVol = GameDataManager.volume * GameDataManager.volume / 10000.0F;
      GameDataManager.bgmPlayer.setVolume(fVol, fVol);
      GameDataManager.currentBgm = null;
    }
  }
}
