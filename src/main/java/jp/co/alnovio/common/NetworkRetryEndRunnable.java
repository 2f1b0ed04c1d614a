package jp.co.alnovio.common;

/**
 * Removes the shared wait dialog, the network retry notice 101010, once the retries end.
 */
final class NetworkRetryEndRunnable implements Runnable {

    @Override
    public final void run() {
        // Holds no state, so a new instance can be posted each time the retries end.
        OHActivity.removeWaitDialog();
    }
}
