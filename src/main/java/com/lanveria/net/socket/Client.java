/*
 * TCP endpoint built on SocketBase that either wraps a socket accepted by Server or dials a stored
 * address. open acts only when no socket exists and an address was given, then connects in the
 * background.
 */
package com.lanveria.net.socket;

import java.net.Socket;
import java.net.SocketAddress;

public class Client extends SocketBase {
    private String mServerIp;
    private int mServerPort;
    public Client() {
        super();
    }
    public Client(Socket socket) {
        super();
        setSocket(socket);
    }
    public Client(String ip, int port) {
        super();
        mServerIp = ip;
        mServerPort = port;
    }
    public SocketAddress getSocketAddress() {
        if (mSocket != null) {
            return mSocket.getRemoteSocketAddress();
        }
        return null;
    }

    @Override
    public void open() {
        if (mSocket == null && mServerIp != null) {
            super.open();
            this.connect(mServerIp, mServerPort);
        }
    }
}
