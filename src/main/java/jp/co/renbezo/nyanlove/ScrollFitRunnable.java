package jp.co.renbezo.nyanlove;

import android.view.View;
import android.view.WindowManager;

final class ScrollFitRunnable implements Runnable {

	final AdvScrollView scrollView;

	ScrollFitRunnable(AdvScrollView scrollView) {
		this.scrollView = scrollView;
	}

	public final void run() {
		this.scrollView.run.logView.fullScroll(View.FOCUS_DOWN);
		this.scrollView.textHeight = this.scrollView.run.logTextView.getHeight();
		int displayHeight = ((WindowManager) this.scrollView.run.getSystemService("window"))
				.getDefaultDisplay().getHeight();
		// Calculate if we can scroll the text at all, if we can't we
		// want the scroll view to act a bit differently.
		this.scrollView.run.logView.scrollable = (this.scrollView.textHeight >= displayHeight);
	}
}
