package com.lanveria.android.push.mina;

/**
 * Told by HeartbeatKeepAliveFilter when a session's heartbeat starts, stops or sees it idle.
 */
public interface HeartbeatListener {

    void onHeartbeatStart();

    void onHeartbeatStop();

    void onHeartbeatIdle();
}
