package com.lanveria.android.push.mina;

import com.lanveria.android.push.mina.apache.core.service.IoService;
import com.lanveria.android.push.mina.apache.core.service.IoServiceListener;
import com.lanveria.android.push.mina.apache.core.session.IdleStatus;
import com.lanveria.android.push.mina.apache.core.session.IoSession;
import com.lanveria.android.push.utils.DeviceInfo;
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
		PushLog.TAG.debug(tag);
	}

	@Override
	public void serviceDeactivated(IoService service) {
		PushLog.TAG.debug(tag);
	}

	@Override
	public void serviceIdle(IoService service, IdleStatus status) {
		PushLog.TAG.debug(tag);
	}

	@Override
	public void sessionClosed(IoSession session) {
		PushLog.TAG.debug(tag);
	}

	@Override
	public void sessionCreated(IoSession session) {
		PushLog.TAG.debug(tag);
	}

	@Override
	public void sessionDestroyed(IoSession session) {
		PushConfig.defaultValue = "";
		connection.stopHeartbeat();
		if (connection.isRunning()) {
			connection.setRunning(false);
		} else {
			PushLog.TAG.debug(tag);
			// 网络可用时重新连接服务器
			if (PushConfig.contextRef != null && DeviceInfo.isNetworkAvailable(PushConfig.contextRef.get())) {
				PushLog.TAG.debug(tag);
				PushConnectionManager.getInstance().startConnect(false);
			}
		}
	}
}
