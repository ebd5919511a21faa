package com.bravorio.lagumegizoffln;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps the connectivity state that the last CONNECTIVITY_CHANGE broadcast gave. Until one
 * arrives, the device counts as connected.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    private static volatile boolean connected = true;

    public static boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
