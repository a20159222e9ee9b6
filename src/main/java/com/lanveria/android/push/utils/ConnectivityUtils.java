package com.lanveria.android.push.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State of the active network.
 */
public class ConnectivityUtils {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isOnline(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * True when there is an active network that can be used.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isAvailable();
    }

    /**
     * Names the active network, e.g. "WIFI" or "MOBILE_LTE", so a heartbeat interval can be kept
     * per network; "" when offline.
     */
    public static String getNetworkTag(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null) {
            return "";
        }
        String subtype = info.getSubtypeName();
        return info.getTypeName() + (subtype == null || subtype.isEmpty() ? "" : "_" + subtype);
    }
}
