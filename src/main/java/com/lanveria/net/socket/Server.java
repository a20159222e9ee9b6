/*
 * Accepts TCP connections on a fixed port and keeps at most two clients, each with its own receive
 * thread. open binds the listening socket and starts the accept thread; close shuts every client
 * and then the listening socket, which makes accept throw and ends that thread. Additions, pruning
 * and the copies taken for broadcasting and closing all lock the shared clients set. A
 * ServerListener set before open hears about the open, each accepted client, a failed bind and the
 * close.
 */
package com.lanveria.net.socket;

import com.lanveria.common.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

public class Server {
    private static String TAG = Server.class.getSimpleName();
    public interface ServerListener {
        public void onOpen();
        public void onAccept(Client client);
        public void onConnectFailed();
        public void onClose();
    }
    public HashSet<Client> clients = new HashSet<Client>();
    private final int port;
    private Thread mAcceptThread;
    private ServerSocket serverSocket;
    private ServerListener mListener;

    public Server(int port) {
        this.port = port;
    }

    private void startAccept() {
        // The loop ends only when an IOException escapes its body, for example when accept fails
        // after the listening socket is closed.
        mAcceptThread = new Thread() {
            @Override
            public void run() {
                Log.i(TAG,"start server listening...");
                while (true) {
                    try {
                        Socket socket = serverSocket.accept();
                        // A three-second read timeout lets the SocketBase receive thread wake up
                        // and check the link.
                        socket.setSoTimeout(3000);
                        Log.i(TAG,"connected: clients size = "+clients.size());
                        Log.i(TAG,"connected:" + socket.getRemoteSocketAddress());
                        Client client = new Client(socket);
                        // Pruning before the size check frees the slots of closed clients; a third
                        // concurrent connection is closed at once.
                        refreshClients();
                        if (clients.size() < 2) {
                            synchronized (clients) {
                                clients.add(client);
                            }
                            if (mListener != null) {
                                mListener.onAccept(client);
                            }
                            client.startRecvThread();
                        } else {
                            socket.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        };
        mAcceptThread.start();
    }
    /**
     * Iterates a copy, so the set can change during sending; SocketBase serializes writes for each
     * client.
     */
    public void broadCast(Packet packet) {
        HashSet<Client> snapshot;
        synchronized (clients) {
            snapshot = new HashSet<Client>(clients);
        }
        for (Client c : snapshot) {
            c.send(packet);
        }
    }
    public void broadCast(JSONObject json) {
        broadCast(new Packet(json));
    }
    public void close() {
        try {
            HashSet<Client> snapshot;
            synchronized (clients) {
                snapshot = new HashSet<Client>(clients);
            }
            Iterator<Client> it = snapshot.iterator();
            while (it.hasNext()) {
                it.next().close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            serverSocket.close();
            if (mListener != null) {
                mListener.onClose();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mAcceptThread = null;
    }
    public int getClientsNum() {
        return clients.size();
    }
    public void open() {
        try {
            Log.i(TAG,"server.open,port:"+port);
            serverSocket = new ServerSocket(port);
            if (mListener != null) {
                mListener.onOpen();
            }
            startAccept();
        } catch (IOException e) {
            e.printStackTrace();
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (mListener != null) {
                mListener.onConnectFailed();
            }
        }
    }

    /**
     * Drops clients whose socket is null, which SocketBase.close sets, so they stop counting
     * toward the two-client limit.
     */
    public void refreshClients() {
        synchronized (clients) {
            HashSet<Client> set = new HashSet<Client>();
            Iterator<Client> it = clients.iterator();
            while (it.hasNext()) {
                Client c = it.next();
                SocketAddress l = c.getSocketAddress();
                if (l == null) {
                    set.add(c);
                }
            }
            clients.removeAll(set);
        }
    }

    public void setServerListener(ServerListener l) {
        mListener = l;
    }
}
