/*
 * Logs MINA service and session lifecycle events. When a session is destroyed, it resets the
 * shared push state and may start a new connection.
 */
package com.lanveria.android.push.mina;

import org.apache.mina.core.service.IoService;
import org.apache.mina.core.service.IoServiceListener;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import com.lanveria.android.push.utils.ConnectivityUtils;
import com.lanveria.android.push.utils.PushConfig;
import com.lanveria.android.push.utils.PushLog;

/**
 * mina客户端会话监听器
 * 
 */
public class PushServiceListener implements IoServiceListener {

	private static final String tag = "" + PushServiceListener.class.getSimpleName();
	
	private PushConnectionManager connection;

	public PushServiceListener(PushConnectionManager conn) {
		this.connection = conn;
	}

	@Override
	public void serviceActivated(IoService service) {
		PushLog.TaggedLogger.debug(tag);
	}

	@Override
	public void serviceDeactivated(IoService service) {
		PushLog.TaggedLogger.debug(tag);
	}

	@Override
	public void serviceIdle(IoService service, IdleStatus status) {
		PushLog.TaggedLogger.debug(tag);
	}

	@Override
	public void sessionClosed(IoSession session) {
		PushLog.TaggedLogger.debug(tag);
	}

	@Override
	public void sessionCreated(IoSession session) {
		PushLog.TaggedLogger.debug(tag);
	}

	@Override
	public void sessionDestroyed(IoSession session) {
		// Clearing the true key sends the next session's traffic down the empty-key paths in the
		// encoder and decoder until login sets a new key.
		PushConfig.trueKey = "";
		connection.stopHeartbeat();
		// A true running flag is only reset to false, with no reconnect; only when the flag was
		// already false does the listener call startConnect(false), and then only if a context
		// holder exists and the network is available.
		if (connection.isRunning()) {
			connection.setRunning(false);
		} else {
			PushLog.TaggedLogger.debug(tag);
			// 网络可用时重新连接服务器
			if (PushConfig.contextRef != null && ConnectivityUtils.isNetworkAvailable(PushConfig.contextRef.get())) {
				PushLog.TaggedLogger.debug(tag);
				PushConnectionManager.getInstance().startConnect(false);
			}
		}
	}
}
