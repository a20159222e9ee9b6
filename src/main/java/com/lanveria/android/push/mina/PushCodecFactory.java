package com.lanveria.android.push.mina;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * The push frame codec: PushMessageEncoder out, PushMessageDecoder in (its partial frames are kept
 * in the session).
 */
public class PushCodecFactory implements ProtocolCodecFactory {

    private final ProtocolEncoder encoder = new PushMessageEncoder();
    private final ProtocolDecoder decoder = new PushMessageDecoder();

    @Override
    public ProtocolEncoder getEncoder(IoSession session) {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) {
        return decoder;
    }
}
