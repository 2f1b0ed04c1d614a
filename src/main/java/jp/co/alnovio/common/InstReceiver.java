/*
 * Accepts any broadcast it is registered for and takes no action on it.
 */
package jp.co.alnovio.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
