/*
 * Announces this device on the local network with a UDP broadcast repeated every two seconds, and
 * sends a closing notice when stopped. The static flag turns a second start into a no-op until
 * stopBroadcast resets it.
 */
package com.lanveria.net.socket;

import android.os.Build;
import android.util.Log;

import com.lanveria.common.HotPotManager;
import com.lanveria.util.APNUtil;

import java.util.Timer;
import java.util.TimerTask;

public class BroadCastHelper {
    private static boolean mBroadCasting = false;
    private static Timer mTimer = null;

    public static void startBroadcast(final int port,final int cast_port) {
        if (mBroadCasting) {
            return;
        }

        mBroadCasting = true;

        Broadcast.mIP = APNUtil.getLocalIpAddress();
        Log.i("lanveria","localIp = "+ Broadcast.mIP);
        // An address starting with "10." is replaced before announcing: by a fixed address when
        // the hotspot is open, otherwise by the inner address from APNUtil.
        if (Broadcast.mIP.startsWith("10.")) {
            if (HotPotManager.isHotpotOpen()){
                Broadcast.mIP = "192.168.43.1";
            }else {
                Broadcast.mIP = APNUtil.getInnerIpAddress();
            }
        }

        if (mTimer != null) {
            mTimer.cancel();
        }

        mTimer = new Timer();
        // The first send is at 500 ms and then every 2000 ms; catching exceptions keeps one failed
        // send from ending the timer thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    Broadcast.broadCast(Broadcast.getBroadcastAddress(), cast_port,port,Build.MODEL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500, 2000);
    }

    public static void stopBroadcast() {
        mBroadCasting = false;

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        Broadcast.broadcastEnd();
    }
}
