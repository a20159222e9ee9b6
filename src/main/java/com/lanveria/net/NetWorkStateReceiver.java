/*
 * Listens for connectivity broadcasts and checks whether Wi-Fi is connected. When it is not,
 * downloads are paused through LuaCallManager; when it is, downloads are restarted through
 * LuaCallManager. SourceDownloadManager registers this receiver while download tasks are live.
 */
package com.lanveria.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanveria.lordland.sina.LuaCallManager;

public class NetWorkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A null Wi-Fi NetworkInfo is treated as disconnected, so devices without a Wi-Fi entry
        // always take the pause branch.
        boolean iswifi = wifiInfo != null && wifiInfo.isConnected();
        if (!iswifi) {
            LuaCallManager.onPauseDownload();
            
        }else{
            
            LuaCallManager.oninitDownload();
        }
    }

}
