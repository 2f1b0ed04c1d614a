package jp.co.renbezo.nyanlove;

import android.media.MediaPlayer;
import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Polls the voice playback and notifies AdvRun when it has finished.
 *
 */
final class PlaybackWatcher implements Runnable {
	private WeakReference playerRef;
	private int pollCount = 1;
	private WeakReference runRef;
	private WeakReference handlerRef;
	
	PlaybackWatcher(MediaPlayer player, Handler handler, AdvRun run) {
		playerRef = new WeakReference(player);
		runRef = new WeakReference(run);
		handlerRef = new WeakReference(handler);
		handler.postDelayed(this, pollCount * 100);		// Will call this run() method
	}
	
	@Override
	public final void run() {
		((Handler)handlerRef.get()).removeCallbacks(this);
		
		try {
			// Polls every 100 ms up to 100 times; each watcher counts from 1.
			if ((pollCount < 100) && ((MediaPlayer)(playerRef.get())).isPlaying()) {	// Watch for about 10 seconds
				pollCount++;
				((Handler)handlerRef.get()).postDelayed(this, 100);
				return;
			}
		} catch(Exception ex) {}
		playerRef = null;
		((AdvRun)runRef.get()).checkVoiceDone();
	}
}
