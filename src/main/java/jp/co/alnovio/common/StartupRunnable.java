package jp.co.alnovio.common;

/**
 * Removes the shared wait dialog when posted to run.
 */
final class StartupRunnable implements Runnable {

    @Override
    public final void run() {
        OHActivity.removeWaitDialog();
    }
}
