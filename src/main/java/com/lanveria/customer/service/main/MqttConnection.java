package com.lanveria.customer.service.main;

import android.content.Context;

import com.lanveria.customer.service.R;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import com.lanveria.customer.service.service.MqttAndroidClient;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

/**
 * Provides a Java representation of an MQTT connection.
 * <p>
 * These data items contained with this connection are such as: host, clientId, clientHandle, port #
 */
public class MqttConnection
{
    /**
     * Stays null until setConnectOptions is called.
     */
    private MqttConnectOptions connectOptions;

    /**
     * unique handle to reference this connection/client
     */
    private String clientHandle = null;

    public enum ConnectionStatus
    {
        /** indicates we are connecting to the server */
        CONNECTING,

        /** indicates we are connected to the server */
        CONNECTED,

        /** indicates we are disconnecting from the server */
        DISCONNECTING,

        /** indicates we are disconnected from the server */
        DISCONNECTED,

        /** indicates we encountered an error */
        ERROR,

        /** indicates we have a new connection, i.e. not connected, connecting or disconnected */
        NONE,
    }

    /**
     * the client id used to connect
     */
    private String clientId = null;

    /**
     * the host name value used to connect
     */
    private String host = null;

    /**
     * port the host connects to
     */
    private int port = 0;

    /**
     * connection status of client
     */
    private ConnectionStatus status = ConnectionStatus.NONE;

    /**
     * listeners observing this connection
     */
    private ArrayList<PropertyChangeListener> listeners = null;

    /**
     * the client that talks to the server
     */
    private MqttAndroidClient client = null;

    private Context context = null;

    private boolean useSsl = false;

    /**
     * Creates an new Connection object
     * @param clientHandle - an internally generated handle used to identify this connection
     * @param clientId - the client id used when connecting to the server
     * @param host - the name of the server we are connecting to
     * @param port - the port number used to connect to the server
     * @param context - our "parent" context, used for obtaining resources etc ....
     * @param client - that "talks" to this server on our behalf
     * @param useSsl - whether the connection uses ssl
     */
    public MqttConnection(String clientHandle, String clientId, String host, int port, Context context, MqttAndroidClient client, boolean useSsl)
    {
        this.clientHandle = clientHandle;
        this.clientId = clientId;
        this.host = host;
        this.port = port;
        this.context = context;
        this.client = client;
        this.useSsl = useSsl;
        this.listeners = new ArrayList<PropertyChangeListener>();
        String temp = "Client: " + this.clientId + " created";
        logMessage(temp);
    }

    public static MqttConnection create(String clientId, String host, int port, Context c, boolean useTls) {
        String connectId;
        String uri;
        String scheme = "tcp://";
        String ssl = "ssl://";
        // the handle is the server uri followed by the client id
        if (useTls) {
            uri = ssl + host + ":" + port;
            connectId = uri + clientId;
        } else {
            uri = scheme + host + ":" + port;
            connectId = uri + clientId;
        }

        // The client gets the uri without the client id; the id is passed separately.
        MqttAndroidClient client = new MqttAndroidClient(c, uri, clientId);
        return new MqttConnection(connectId, clientId, host, port, c, client,useTls);
    }

    /**
     * Listeners run synchronously on the calling thread, in the order they were added. A listener
     * that adds another during this loop makes the iterator throw ConcurrentModificationException.
     */
    private void notifyListeners(PropertyChangeEvent event)
    {
        for (PropertyChangeListener listener : listeners)
        {
            listener.propertyChange(event);
        }
    }

    /**
     * Returns the underlying client instance
     */
    public MqttAndroidClient getClient()
    {
        return this.client;
    }

    public void setTimeout(long onconnectTimeout) {
    }

    public void setConnectOptions(MqttConnectOptions options) {
        this.connectOptions = options;
    }

    /**
     * Sets the connection status
     *
     * @param status - the {@link ConnectionStatus} of this connection
     */
    public void setStatus(ConnectionStatus status)
    {
        this.status = status;
        // The event carries no old or new value, so a listener learns only that the status changed
        // and must read it from the source connection.
        notifyListeners(new PropertyChangeEvent(this, "connectionStatus", null, null));
    }

    /**
     * Adds an observer to this connection.
     * The observer is a {@link PropertyChangeListener} and will be informed of changes
     * to the connection status
     *
     * @param listener
     */
    public void addListener(PropertyChangeListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Logging is disabled; the message is ignored.
     * @param data - message to be logged
     */
    public void logMessage(String data)
    {
    }

    public MqttConnectOptions getConnectOptions()
    {
        return this.connectOptions;
    }

    /**
     * @return the host value
     */
    public String getHost()
    {
        return this.host;
    }

    /**
     * @return the clientId
     */
    public String getClientId()
    {
        return this.clientId;
    }

    /**
     * @return the port value used in the connection String
     */
    public int getPort()
    {
        return port;
    }

    /**
     * Equality rests on clientHandle alone, so this side's handle must not be null.
     */
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof MqttConnection))
        {
            return false;
        }
        else
        {
            MqttConnection other = (MqttConnection) o;
            return this.clientHandle.equals(other.clientHandle);
        }
    }

    public String getClientHandle()
    {
        return clientHandle;
    }

    public boolean isConnected()
    {
        // Only CONNECTED counts; CONNECTING and DISCONNECTING return false.
        return status == ConnectionStatus.CONNECTED;
    }

    /**
     * Encodes useSsl as 1 or 0 for callers that need an integer flag.
     */
    public int getSslFlag() {
        return useSsl ? 1 : 0;
    }

    /**
     * Return the connection as a human readable string
     * that we can use in a list
     */
    @Override
    public String toString()
    {
        StringBuffer connection = new StringBuffer();
        connection.append(this.clientId);
        // The result has the form "c1\n <status text> h": client id, newline and space, status
        // text, space, host.
        connection.append("\n ");
        // Every ConnectionStatus value has a branch, so a new value would put nothing between the
        // id and the host.
        switch (status)
        {
        case CONNECTED:
            connection.append(context.getString(R.string.lanveria_kefu_connectedto));
            break;
        case DISCONNECTED:
            connection.append(context.getString(R.string.lanveria_kefu_disconnected));
            break;
        case NONE:
            connection.append(context.getString(R.string.lanveria_kefu_no_status));
            break;
        case CONNECTING:
            connection.append(context.getString(R.string.lanveria_kefu_connecting));
            break;
        case DISCONNECTING:
            connection.append(context.getString(R.string.lanveria_kefu_disconnecting));
            break;
        case ERROR:
            connection.append(context.getString(R.string.lanveria_kefu_connectionError));
            break;
        }
        connection.append(" ");
        connection.append(this.host);
        return connection.toString();
    }

}
