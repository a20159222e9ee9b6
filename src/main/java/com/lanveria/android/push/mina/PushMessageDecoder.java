/*
 * Splits the accumulated byte stream into frames, each a 4-byte length prefix followed by an
 * encrypted body. Each body is decrypted with PushConfig.trueKey, or with an empty key while no
 * true key is set, and emitted as a PushMessage.
 */
package com.lanveria.android.push.mina;

import android.text.TextUtils;

import com.lanveria.android.push.bean.LanveriaPushProto.PushMessage;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import com.lanveria.android.push.utils.DeviceInfo;
import com.lanveria.android.push.utils.PushConfig;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * mina客户端接收消息的解码器
 */
public class PushMessageDecoder extends CumulativeProtocolDecoder {
	private final String tag = "AcmeAndroidPush" + PushMessageDecoder.class.getSimpleName();

	private int headerLength = 4;

	@Override
	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws InvalidProtocolBufferException {

		System.out.println("limit: " + in.limit());

		// The length is peeked with an absolute getInt, so the position moves only once a whole
		// frame has arrived; returning false makes CumulativeProtocolDecoder keep the bytes and
		// call again when more data comes.
		if (in.remaining() >= headerLength && in.remaining() >= in.getInt(in.position())) {
			int prefixValue = in.getInt();
			if (prefixValue < headerLength) {
				throw new InvalidProtocolBufferException("Invalid message length: " + prefixValue);
			}
			// The prefix counts itself: a prefix of 20 gives a 16-byte body, and a prefix below 4
			// is rejected above.
			int messageLength = prefixValue - headerLength;
			byte[] messageBytes = new byte[messageLength];
			in.get(messageBytes, 0, messageLength);

			System.out.println("messageLength: " + messageLength);

			byte[] decoded_bytes = null;
			if (PushConfig.contextRef != null) {
				// Until login stores a true key, bodies are decrypted with an empty key; with no
				// context reference holder, decoded_bytes stays null.
				if (TextUtils.isEmpty(PushConfig.trueKey)) {
					decoded_bytes = DeviceInfo.decrypt(messageBytes, "");
				} else {
					if (!TextUtils.isEmpty(PushConfig.trueKey)) {
						decoded_bytes = DeviceInfo.decrypt(messageBytes, PushConfig.trueKey);
					}
				}
			}

			if (decoded_bytes != null)
				System.out.println("decoded_bytes length: " + decoded_bytes.length);

			PushMessage msg = PushMessage.parseFrom(decoded_bytes);
			out.write(msg);

			// Returning true after consuming one frame lets the cumulative decoder call again for
			// further frames already in the buffer.
			return true;
		} else {
			return false;
		}
	}

}
