package com.moe.songs1;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * Asks the system whether the active network is connected. The callers hold no Context, so the
     * application is taken from the process's ActivityThread.
     */
    static boolean isConnected() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return (info != null) && info.isConnected();
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
