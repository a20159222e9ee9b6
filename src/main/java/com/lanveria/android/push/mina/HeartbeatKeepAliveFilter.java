/*
 * Extends MINA's keep-alive filter so that a HeartbeatListener also hears when a session opens,
 * closes or goes idle. Each override first lets KeepAliveFilter handle the event and forward it
 * down the chain, and only then notifies the listener. The listener is optional and can be swapped
 * at any time; while it is null the events pass through without being reported.
 */
package com.lanveria.android.push.mina;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;

/**
 * MINA's KeepAliveFilter that also tells a HeartbeatListener when the heartbeat of a session
 * starts (session opened), stops (session closed) and when the session is idle.
 */
public class HeartbeatKeepAliveFilter extends KeepAliveFilter {

    /**
     * Volatile because it may be set on one thread while MINA's I/O threads read it. It may stay
     * null, and every use checks for that.
     */
    private volatile HeartbeatListener heartBeatListener;

    public HeartbeatKeepAliveFilter(KeepAliveMessageFactory messageFactory, IdleStatus interestedIdleStatus,
                                    KeepAliveRequestTimeoutHandler policy, int keepAliveRequestInterval,
                                    int keepAliveRequestTimeout) {
        super(messageFactory, interestedIdleStatus, policy, keepAliveRequestInterval, keepAliveRequestTimeout);
    }

    public void setHeartBeatListener(HeartbeatListener listener) {
        this.heartBeatListener = listener;
    }

    @Override
    public void sessionOpened(NextFilter nextFilter, IoSession session) throws Exception {
        // The base filter runs first so the keep-alive handling and the next filter see the event
        // before the listener does.
        super.sessionOpened(nextFilter, session);
        if (heartBeatListener != null) {
            heartBeatListener.onHeartbeatStart();
        }
    }

    @Override
    public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception {
        super.sessionClosed(nextFilter, session);
        if (heartBeatListener != null) {
            heartBeatListener.onHeartbeatStop();
        }
    }

    @Override
    public void sessionIdle(NextFilter nextFilter, IoSession session, IdleStatus status) throws Exception {
        // The base class acts only on its configured idle status, but the listener is told about
        // every idle event, whatever the status.
        super.sessionIdle(nextFilter, session, status);
        if (heartBeatListener != null) {
            heartBeatListener.onHeartbeatIdle();
        }
    }
}
