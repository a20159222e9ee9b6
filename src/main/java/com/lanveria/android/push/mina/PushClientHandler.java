/*
 * Handles the push client's side of a MINA session. It builds outgoing login, heartbeat and
 * push-ack messages, and dispatches each decoded incoming PushMessage by its head type. A
 * successful login response carries a cipher, which is decrypted with the response's key into a
 * CipherContent. Its true key goes into the shared PushConfig.trueKey that the encoder and decoder
 * read, and its client id is reconciled between SQLite storage and preferences. After its own
 * handling, each relayed session event goes to the optional MinaEventListener.
 */
package com.lanveria.android.push.mina;

import android.text.TextUtils;
import android.util.Log;

import com.lanveria.android.push.bean.LanveriaPushProto.CipherContent;
import com.lanveria.android.push.bean.LanveriaPushProto.ClientMsgHead;
import com.lanveria.android.push.bean.LanveriaPushProto.ClientMsgType;
import com.lanveria.android.push.bean.LanveriaPushProto.ClientPushAck;
import com.lanveria.android.push.bean.LanveriaPushProto.HeartbeatMsg;
import com.lanveria.android.push.bean.LanveriaPushProto.LoginRequest;
import com.lanveria.android.push.bean.LanveriaPushProto.LoginResponse;
import com.lanveria.android.push.bean.LanveriaPushProto.PushMessage;
import com.lanveria.android.push.bean.LanveriaPushProto.SvrPushMessage;
import com.lanveria.android.push.bean.LanveriaPushResultCodeProto.ResultCode;
import com.lanveria.android.push.dao.PushStorage;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import com.lanveria.android.push.utils.DeviceInfo;
import com.lanveria.android.push.utils.PrefsStore;
import com.lanveria.android.push.utils.PushConfig;
import com.lanveria.android.push.utils.PushLog;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;

/**
 * mina客户端核心处理消息handler类
 */
public class PushClientHandler extends IoHandlerAdapter {

	private static String tag = "" + PushClientHandler.class.getSimpleName();
	/**
	 * Result code placed in every push ack that buildMessage creates; it is static and not final,
	 * so all handlers share one value.
	 */
	private static ResultCode failResultCode = ResultCode.RESULT_FAIL;

	/**
	 * Receiver of session events; while it is null, events are only logged or handled locally.
	 */
	private MinaEventListener listener;

	/**
	 * @param msgType
	 *            消息类型
	 * @param pkMsgid
	 *            回执对应的推送消息id
	 * @return PushMessage, 不支持的消息类型返回null
	 */
	public static PushMessage buildMessage(ClientMsgType msgType, long pkMsgid) {
		PushMessage message = null;
		String clientId = currentClientId();
		switch (msgType){
			case CMT_LOGIN_REQ:
				ClientMsgHead clientHead = ClientMsgHead.newBuilder().setType(ClientMsgType.CMT_LOGIN_REQ).setClientId(clientId).build();
				// The millisecond clock is cast to int, so only its low 32 bits are sent as the
				// login time; the heartbeat below does the same.
				LoginRequest loginReq = LoginRequest.newBuilder().setImsi(currentImsi()).setTime((int)(System.currentTimeMillis())).build();

				message = PushMessage.newBuilder().setMessageHead(clientHead).setMessageBody(loginReq.toByteString()).build();
				break;
			case CMT_HEATBEAT:
				// Unlike the login and ack cases, the heartbeat takes its client id from
				// DeviceInfo rather than from PushStorage.
				clientHead = ClientMsgHead.newBuilder().setClientId(DeviceInfo.getClientId()).setType(msgType).build();
				HeartbeatMsg heatbeat = HeartbeatMsg.newBuilder().setTime((int) System.currentTimeMillis()).build();

				message = PushMessage.newBuilder().setMessageHead(clientHead).setMessageBody(heatbeat.toByteString()).build();
				break;
			case CMT_PUSH_ACK:
				clientHead = ClientMsgHead.newBuilder().setType(ClientMsgType.CMT_PUSH_ACK).setClientId(clientId).build();
				// The ack's result comes from getFailResultCode, so it reports whatever
				// failResultCode holds, which is RESULT_FAIL as initialised.
				ClientPushAck ack = ClientPushAck.newBuilder().setResult(getFailResultCode()).setMsgid(pkMsgid).build();

				message = PushMessage.newBuilder().setMessageHead(clientHead).setMessageBody(ack.toByteString()).build();
				break;
			default:
				break;
		}

		return message;
	}

	/**
	 * @return failResultCode 回执中使用的结果码
	 */
	public static ResultCode getFailResultCode() {
		return failResultCode;
	}

	/**
	 * Decrypts the cipher bytes with the key sent alongside them and passes the plaintext to
	 * handleCipherContent; if decryption yields null, the failure is only logged and
	 * PushConfig.trueKey keeps its previous value.
	 */
	private void decryptLoginResponse(LoginResponse loginResp) throws InvalidProtocolBufferException {
		String mKey = loginResp.getKey();
		ByteString cipherContent = loginResp.getCipher();

		PushLog.TaggedLogger.debug(tag);
		byte[] trueKeyBytes = DeviceInfo.decrypt(cipherContent.toByteArray(), mKey);

		if (trueKeyBytes != null) {
			handleCipherContent(trueKeyBytes);
		} else {
			Log.e(tag, "解密true key失败! , trueKeyBytes为null");
		}
	}

	/**
	 * 处理后台push服务的消息
	 * 
	 * @param session
	 *            当前的会话
	 * @param msgBody
	 *            消息体
	 */
	private void handlePushMessage(IoSession session, ByteString msgBody) throws InvalidProtocolBufferException {
		// 仅解析消息体，不做其他处理
		SvrPushMessage.parseFrom(msgBody);
	}

	/**
	 * 处理后台push服务的相应
	 * 
	 * @param msgBody
	 *            消息体
	 */
	private void handleLoginMessage(ByteString msgBody) throws InvalidProtocolBufferException {
		// Only RESULT_SUCCESS leads on to decryption; RESULT_FAIL and RESULT_FORBIDDEN are only
		// logged and any other code is ignored, so trueKey changes only after a successful login.
		LoginResponse loginResp = LoginResponse.parseFrom(msgBody);
		ResultCode resultCode = loginResp.getResult();
		if (resultCode == ResultCode.RESULT_SUCCESS) {
			decryptLoginResponse(loginResp);
		} else if (resultCode == ResultCode.RESULT_FAIL || resultCode == ResultCode.RESULT_FORBIDDEN) {
			PushLog.TaggedLogger.debug(tag);
		}
	}

	private void handleCipherContent(byte[] cipherContentBytes) throws InvalidProtocolBufferException {
		CipherContent cipherContent = CipherContent.parseFrom(cipherContentBytes);
		if (cipherContent != null) {
			// The key is stored whatever its length; the 16-character check below only chooses
			// between a debug log and an error log.
			PushConfig.trueKey = cipherContent.getTrueKey();
			// true key 应为16位
			if (!TextUtils.isEmpty(PushConfig.trueKey) && PushConfig.trueKey.length() == 16) {
				Log.d(tag, "");
			} else {
				Log.e(tag, "");
			}

			// Client-id reconciliation needs a context; if the reference yields null, only the
			// true key is updated.
			if (PushConfig.contextRef.get() != null) {
				String cachedClientId = PushStorage.getClientId(PushConfig.contextRef.get());
				String xmlClientId = PrefsStore.getString(PushConfig.contextRef.get(), PushConfig.clientIdKey, ""); 
				
				// 优先级别: sqlite > preference > 服务器
				if (TextUtils.isEmpty(cachedClientId)) {
					// SQLite is empty but preferences hold an id: that id is copied into SQLite
					// and the server's id is not used.
					if (!TextUtils.isEmpty(xmlClientId)) {
						PushStorage.insertClientId(PushConfig.contextRef.get(), xmlClientId);
					} else {
						// Both stores are empty: the server's id from CipherContent is written to
						// both.
						String clientId = cipherContent.getClientId();
						PushStorage.insertClientId(PushConfig.contextRef.get(), clientId);
						PrefsStore.saveString(PushConfig.contextRef.get(), PushConfig.clientIdKey, clientId);
					}
				} else {
					// SQLite holds an id: preferences are overwritten with it when they differ,
					// e.g. SQLite "A" with preferences "" or "B" ends with preferences "A".
					if (!cachedClientId.equals(xmlClientId)) {
						PrefsStore.saveString(PushConfig.contextRef.get(), PushConfig.clientIdKey, cachedClientId);
					}
				}
			}
		}
	}

	private static String currentClientId() {
		// Tests only that the reference holder exists and passes the context it yields on as is;
		// with no holder the result is an empty string.
		return PushConfig.contextRef != null ? PushStorage.getClientId(PushConfig.contextRef.get()) : "";
	}

	private static String currentImsi() {
		return PushConfig.contextRef != null ? DeviceInfo.getImsi(PushConfig.contextRef.get()) : "";
	}

	public void setListener(MinaEventListener listener) {
		this.listener = listener;
	}

	public MinaEventListener getListener() {
		return listener;
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		PushLog.debug("session exceptionCaught cause = " + cause.toString());
		// The listener's onException runs only after the adapter's default exception handling.
		super.exceptionCaught(session, cause);
		if (listener != null) {
			listener.onException();
		}
	}

	@Override
	public void inputClosed(IoSession session) throws Exception {
		super.inputClosed(session);
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		// The adapter's default handling runs first, then the message is dispatched by head type,
		// and last the original object goes to the listener, unhandled types included.
		super.messageReceived(session, message);
		if (message != null) {
			PushMessage responseMessage = null;
			if (message instanceof PushMessage) {
				try {
					responseMessage = (PushMessage) message;
				} catch (Exception e) {
					PushLog.TaggedLogger.debug(tag);
					return;
				}
			}

			ClientMsgType type = responseMessage.getMessageHead().getType();
			PushLog.TaggedLogger.debug(tag);
			ByteString msgBody = responseMessage.getMessageBody();
			
			switch (type) {
			case CMT_PUSH_MSG: //服务器推送消息
				// If the push body fails to parse, the exception leaves this method and the
				// listener below is not notified.
				handlePushMessage(session, msgBody);
				break;
				
			case CMT_LOGIN_RESP: //服务器登录验证
				handleLoginMessage(msgBody);
				break;

			default:
				break;
			}
			
			if (listener != null) {
				listener.onMessageReceived(message);
			}
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		super.messageSent(session, message);
		if (listener != null) {
			listener.onMessageSent();
			PushLog.TaggedLogger.debug(tag);
		}
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		// Closure is only reported here; clearing the key and reconnecting happen in
		// PushServiceListener.sessionDestroyed.
		super.sessionClosed(session);
		PushLog.debug("sessionClosed");
		if (listener != null) {
			listener.onSessionClosed();
		}
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		super.sessionCreated(session);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		PushLog.debug("sessionIdle");
		super.sessionIdle(session, status);
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		PushLog.debug("sessionOpened");
		super.sessionOpened(session);
		// The listener's onSessionCreated fires on session open; sessionCreated above only calls
		// the adapter.
		if (listener != null) {
			listener.onSessionCreated();
			PushLog.TaggedLogger.debug(tag);
		}

	}
}
