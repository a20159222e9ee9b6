/*
 * Shared TCP connection logic for Client: connecting with retries, length-prefixed sending and a
 * background receive loop that reports to a SocketListener. A connection comes from open then
 * connect, which dials on a new thread, or from setSocket with an already connected socket. Either
 * way, the streams used by recv and send must exist before those are called. The receive loop
 * compares shared sentinel packets by reference to tell an empty frame, an end of stream and a bad
 * header apart.
 */
package com.lanveria.net.socket;

import com.lanveria.common.HotPotManager;
import com.lanveria.common.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

public class SocketBase {
    public interface SocketListener {
        void onOpen();
        void onClose();
        void onConnect();
        void onRecv(Packet packet);
        void onSend(Packet packet);
        void onError(int code);
    }
    public static final int ERROR_SEND = 1; // 发送失败
    public static final int ERROR_RECV = 2; // 接收失败
    public static final int ERROR_OPEN = 3; // 打开失败
    public static final int ERROR_CONNECT = 4; // 连接失败
    public static final int ERROR_DISCONNECT = 5; // 断开连接直接退出
    /**
     * Compared by reference, so a received body reading "end" is an ordinary packet, not
     * endPacket.
     */
    public static Packet emptyPacket = new Packet("empty");
    public static Packet endPacket = new Packet("end");
    public static Packet errorPacket = new Packet("error");
    public static String TAG = SocketBase.class.getSimpleName();
    protected SocketListener mSocketListener;
    protected Socket mSocket;
    private Thread mThread;
    private InputStream in;
    private OutputStream out;
    private final Object lock_write = new Object();
    protected boolean connected = false;
    public SocketBase() {

    }
    /**
     * Shutting both directions first gives a blocked peer an end of stream. Nulling mSocket lets
     * Server.refreshClients drop this client.
     */
    public void close() {
        if (mSocket != null) {
            try {
                mSocket.shutdownInput();
                mSocket.shutdownOutput();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mSocketListener != null) {
                mSocketListener.onClose();
            }
            mSocket = null;
        }
        mThread = null;
    }
    /**
     * Needs mSocket from open; without it no attempt runs and ERROR_CONNECT is reported. After a
     * failure it swaps in a fresh Socket, since a socket whose connect failed cannot connect
     * again, and it stops early if close clears mSocket.
     */
    public void connect(String ip, int port) {
        final SocketAddress address = new InetSocketAddress(ip, port);
        new Thread() {
            @Override
            public void run() {
                connected = false;
                int tryCnt = 3;
                // The test runs the body with tryCnt at 2, 1 and 0, so no fresh socket is made
                // after the third attempt.
                while (tryCnt-- > 0 && mSocket != null) {
                    try {
                        mSocket.setSoTimeout(3000);
                        mSocket.setKeepAlive(true);
                        mSocket.connect(address);
                        in = mSocket.getInputStream();
                        out = mSocket.getOutputStream();
                        if (mSocketListener != null) {
                            mSocketListener.onConnect();
                        }
                        startRecvThread();
                        connected = true;
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (tryCnt > 0 && mSocket != null) {
                            mSocket = new Socket();
                        }
                    }
                }
                if (!connected) {
                    if (mSocketListener != null) {
                        mSocketListener.onError(ERROR_CONNECT);
                    }
                }
            }
        }.start();
    }
    public void open() {
        close();
        mSocket = new Socket();
        if (mSocketListener != null) {
            mSocketListener.onOpen();
        }
    }
    /**
     * Returns emptyPacket for length 0, errorPacket for a negative length or a header cut off by
     * end of stream, endPacket when the stream ends before the header or inside the body, and
     * otherwise a new Packet that is also sent to onRecv.
     */
    public Packet recv() throws IOException {
        Packet ret = null;
        byte[] length = new byte[4];
        int len = in.read(length);
        // A read can return fewer than 4 bytes, so reading continues until the header is complete.
        while (len > 0 && len < 4) {
            int n = in.read(length, len, 4 - len);
            if (n == -1) {
                break;
            }
            len += n;
        }
        if (len == 4) {
            len = Packet.byte2int(length);
            if (len == 0) {
                return emptyPacket;
            } else if (len < 0) {
                Log.i(TAG,"\u5305\u5934\u957f\u5ea6\u4e0d\u5bf9:" + len);
                return errorPacket;
            } else {
                byte[] buf = readBody(len);
                if (buf == null) {
                    return endPacket;
                }
                ret = new Packet(buf);
                if (mSocketListener != null) {
                    mSocketListener.onRecv(ret);
                }
                return ret;
            }
        } else if (len == -1) {
            return endPacket;
        } else {
            Log.i(TAG,"\u5305\u5934\u957f\u5ea6\u4e0d\u5bf9:" + len);
        }
        return errorPacket;
    }
    /**
     * Reads in chunks of at most 8192 bytes and returns null if the stream ends before len bytes
     * arrive.
     */
    private byte[] readBody(int len) throws IOException {
        byte[] chunk = new byte[Math.min(len, 8192)];
        ByteArrayOutputStream body = new ByteArrayOutputStream(chunk.length);
        int cnt = 0;
        while (cnt < len) {
            int n = in.read(chunk, 0, Math.min(chunk.length, len - cnt));
            if (n == -1) {
                return null;
            }
            body.write(chunk, 0, n);
            cnt += n;
        }
        return body.toByteArray();
    }
    /**
     * lock_write keeps frames from concurrent senders from interleaving; failures go to onError as
     * ERROR_SEND instead of being thrown.
     */
    public void send(Packet packet) {
        synchronized (lock_write) {
            try {
                out.write(packet.getData());
                Log.i(TAG,"socket out send data");
                if (mSocketListener != null) {
                    mSocketListener.onSend(packet);
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (mSocketListener != null) {
                    mSocketListener.onError(ERROR_SEND);
                }
            }
        }
    }
    /**
     * Takes the streams of an already connected socket, as Server passes in; the caller starts the
     * receive thread.
     */
    public void setSocket(Socket socket) {
        mSocket = socket;
        if (mSocket != null) {
            try {
                Log.i(TAG,"\u5f00\u59cb\u4ece\u5ba2\u6237\u7aef\u8bfb\u53d6\u6570\u636e");
                in = mSocket.getInputStream();
                out = mSocket.getOutputStream();
                Log.i(TAG,"\u83b7\u53d6\u5ba2\u6237\u7aef\u8f93\u5165\u8f93\u51fa\u6d41\u6210\u529f");
            } catch (IOException e) {
                e.printStackTrace();
                if (mSocketListener != null) {
                    mSocketListener.onError(ERROR_OPEN);
                }
            }
        }
    }
    public void setSocketListener(SocketListener l) {
        mSocketListener = l;
    }

    /**
     * Replaces any earlier receive thread, then calls recv until errorPacket or endPacket. Each
     * exit path reports ERROR_DISCONNECT to the listener.
     */
    public void startRecvThread() {
        if (mThread != null) {
            mThread.stop();
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Packet packet = emptyPacket;
                    // The condition reduces to: continue unless packet is errorPacket or
                    // endPacket.
                    do {
                        try {
                            packet = recv();
                        }catch (SocketTimeoutException e){
                            Log.i(TAG,"SocketTimeoutException...");
                            if (mSocket.isClosed() || !mSocket.isConnected() || !HotPotManager.isWifiConnectedOrHotOpen()){
                                Log.i(TAG,"connecting error happened...");
                                if (mSocketListener != null) {
                                    mSocketListener.onError(ERROR_DISCONNECT);
                                }
                                return;
                            }
                        }
                        Log.i(TAG,"startRecvThread package recved..." + packet);
                    } while (
                            packet == emptyPacket ||
                                    !((packet == errorPacket) || (packet == endPacket))
                    );
                    // packet == errorPacket || packet == endPacket
                    if (mSocketListener != null) {
                        mSocketListener.onError(ERROR_DISCONNECT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mSocketListener != null) {
                        mSocketListener.onError(ERROR_DISCONNECT);
                    }
                }
            }
        });
        mThread.start();
    }

}
