/*
 * Sends and receives UDP discovery messages on the local network. Sending reuses one static socket
 * bound to the broadcast port; broadcastEnd sends a final closing message on it and closes it, so
 * the next broadCast opens a new one. Both messages are JSON carrying mIP, which must be set
 * before sending. Receiving holds a Wi-Fi multicast lock and a socket on its own port, while a
 * background thread hands each datagram to a listener until stopRecv closes the socket.
 */
package com.lanveria.net.socket;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.lanveria.engine.made.AppActivity;
import com.lanveria.util.APNUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Broadcast {
    public static String mIP;
    /**
     * Destination port of the last broadCast call, reused by broadcastEnd for the closing message.
     */
    private static int mCastPort;
    private static WifiManager.MulticastLock mRecvLock;

    private static DatagramSocket mSendSocket;

    /**
     * Both sending methods are synchronized on the class, so a send and the closing send never
     * interleave.
     */
    public synchronized static void broadCast(InetAddress broadIp, int broadPort,int port,String name) throws SocketException {

        Log.i("lanveria","mIp = "+mIP+" broadIp = "+broadIp+" broadPort = "+broadPort+" port = "+port);
        mCastPort = broadPort;
        // The socket binds locally to the same port it sends to and is created only when none
        // exists; later calls with another broadPort change the destination but not the bound
        // port.
        if (mSendSocket == null) {
            mSendSocket = new DatagramSocket(mCastPort);
        }
        DatagramSocket socket = mSendSocket;
        // 允许发送广播
        socket.setBroadcast(true);
        JSONObject object = new JSONObject();
        try {
            object.put("ip",mIP);
            object.put("port",port);
            object.put("name",name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        byte[] buf = null;
        try {
            buf = object.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        packet.setAddress(broadIp);
        packet.setPort(mCastPort);
        try {
            socket.send(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends {"ip":mIP,"closing":true} to the current broadcast address on the last used port, then
     * closes and clears the socket in finally even if the send fails. Does nothing when no socket
     * is open.
     */
    public synchronized static void broadcastEnd() {
        try {
            if (mSendSocket != null) {
                mSendSocket.setBroadcast(true);
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        DatagramSocket socket = mSendSocket;
        if (socket != null) {

            JSONObject msg_object = new JSONObject();
            try {
                msg_object.put("ip",mIP);
                msg_object.put("closing",true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            byte[] buf = msg_object.toString().getBytes();
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            InetAddress BROADCAST_IP = null;
            try {
                BROADCAST_IP = getBroadcastAddress();
            } catch (IOException e) {
                e.printStackTrace();
            }
            packet.setAddress(BROADCAST_IP);
            packet.setPort(mCastPort);
            try {
                socket.send(packet);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                socket.disconnect();
                socket.close();
                mSendSocket = null;
            }
        }
    }

    /**
     * Builds the subnet broadcast address from Wi-Fi DHCP info, returning null when there is none.
     */
    public static InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) AppActivity.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        if (dhcp == null) {
            return null;
        }

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        return InetAddress.getByAddress(quads);
    }


    public interface BroadcastListener {
        void receive(Packet packet);
    }

    private static Thread mThread;
    private static boolean mRecving = false;
    private static DatagramSocket mRecvSocket;
    private static int mRecvPort;

    /**
     * Returns early if already receiving on this port; otherwise it releases the old lock and
     * closes the old socket before binding. If the lock or bind fails, it returns with no thread,
     * though mRecvPort already holds the new port.
     */
    public static void startRecv(int port_recv, final BroadcastListener listener) {
        if (port_recv == mRecvPort && mRecvSocket != null) {
            return;
        }

        mRecvPort = port_recv;

        if (mRecvLock != null) {
            try {
                mRecvLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mRecvLock = null;
        }

        if (mRecvSocket != null) {
            try {
                mRecvSocket.close();
                mRecvSocket = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 持有组播锁以便接收广播包
        WifiManager wifiManager = (WifiManager) AppActivity.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            mRecvLock = wifiManager.createMulticastLock("LanveriaLandLordWifiBattleMulticastLock");
            mRecvLock.acquire();
            mRecvSocket = new DatagramSocket(port_recv);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // The thread keeps its own reference, so closing this socket makes the blocked receive
        // throw and the loop exit, even after mRecvSocket is replaced.
        final DatagramSocket socket = mRecvSocket;
        mRecving = true;
        mThread = new Thread() {
            public void run() {
                while (mRecving && !socket.isClosed()) {
                    try {
                        // Datagrams longer than 1024 bytes are cut to fit; only the received
                        // length reaches the Packet.
                        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                        socket.receive(packet);
                        Packet p = new Packet(Arrays.copyOf(packet.getData(), packet.getLength()));
                        listener.receive(p);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        mThread.start();
    }

    /**
     * Release failures are caught, including when no lock is held. Closing the socket wakes the
     * receive thread so it can exit.
     */
    public static void stopRecv() {
        try {
            mRecvLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mRecvLock = null;
        mRecving = false;
        mRecvPort = 0;

        if (mRecvSocket != null) {
            try {
                mRecvSocket.close();
                mRecvSocket = null;
                mThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
