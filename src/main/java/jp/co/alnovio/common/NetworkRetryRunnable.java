/*
 * When run, asks OHActivity to refresh the network retry dialog 101010.
 */
package jp.co.alnovio.common;

final class NetworkRetryRunnable implements Runnable {

    @Override
    public final void run() {
        OHActivity.refreshDialog(101010);
    }
}
