package com.lanveria.android.push.mina;

import android.content.Context;

import org.apache.mina.filter.keepalive.KeepAliveFilter;

/**
 * Applies the heartbeat range to the keep-alive filter: a session starts at the minimum interval
 * (seconds) and waits timeoutMillis for the answer to a heartbeat.
 */
public class HeartbeatScheduler extends HeartbeatPolicy {

    @Override
    protected void onInit(Context context, KeepAliveFilter filter) {
        currentHeartbeat = minHeartbeat;
        filter.setRequestInterval(currentHeartbeat);
        filter.setRequestTimeout(timeoutMillis / 1000);
    }

    @Override
    protected void scheduleHeartbeat(boolean on, KeepAliveFilter filter, String networkKey) {
        active = on;
        if (on && currentHeartbeat > 0) {
            filter.setRequestInterval(currentHeartbeat);
        }
    }
}
