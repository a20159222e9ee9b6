/*
 * Turns each outgoing PushMessage into one frame. The serialized message is encrypted, with an
 * empty key for login types and with PushConfig.trueKey otherwise. It is then written after a
 * 4-byte prefix that counts the prefix plus the body, the layout PushMessageDecoder reads back.
 * Objects that are not PushMessage produce no output.
 */
package com.lanveria.android.push.mina;

import android.text.TextUtils;

import com.lanveria.android.push.bean.LanveriaPushProto.ClientMsgType;
import com.lanveria.android.push.bean.LanveriaPushProto.PushMessage;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import com.lanveria.android.push.utils.DeviceInfo;
import com.lanveria.android.push.utils.PushConfig;
import com.lanveria.android.push.utils.PushLog;

/**
 * mina客户端发送信息的编码器
 */
public class PushMessageEncoder extends ProtocolEncoderAdapter {

	private final String tag = "" + PushMessageEncoder.class.getSimpleName();
	private int headerLength = 4;
	/**
	 * Largest encrypted body allowed in a frame; a longer one makes encode throw
	 * IllegalArgumentException.
	 */
	private int maxLength = 1024;

	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) {
		PushLog.TaggedLogger.debug(tag);
		if (message instanceof PushMessage) {

			PushMessage msg = (PushMessage) message;
			ClientMsgType type = msg.getMessageHead().getType();

			byte[] msgData = msg.toByteArray();

			byte[] encoded_bytes = null;
			if (type == ClientMsgType.CMT_LOGIN_REQ || type == ClientMsgType.CMT_LOGIN_RESP) {
				encoded_bytes = DeviceInfo.encrypt(msgData, "");
			} else {
				// For other types nothing is encrypted until login has stored a true key.
				if (!TextUtils.isEmpty(PushConfig.trueKey)) {
					encoded_bytes = DeviceInfo.encrypt(msgData, PushConfig.trueKey);
				}
			}
			
			if (encoded_bytes != null)
				System.out.println("encoded_bytes length: " + encoded_bytes.length);

			IoBuffer buffer = IoBuffer.allocate(headerLength + encoded_bytes.length, true);
			// The body goes after the 4 reserved bytes; e.g. a 100-byte body leaves the position
			// at 104, so the prefix written below is 104.
			buffer.position(headerLength);
			buffer.put(encoded_bytes);
			int position = buffer.position();
			int messageLength = position - headerLength;
			if (buffer.position() > (headerLength + maxLength)) {
				throw new IllegalArgumentException("Data length: " + buffer.position());
			} else {
				// write the length prefix (header plus body) at the start of the buffer
				buffer.position(0);
				buffer.putInt(headerLength + messageLength);
				buffer.position(position);
				
				// flip sets the limit to the end of the body and rewinds to 0, so the written
				// buffer covers the prefix and the body.
				buffer.flip();
				out.write(buffer);
			}
		}
	}
}
