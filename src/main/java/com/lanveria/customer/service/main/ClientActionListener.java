/*
 * Reacts to the outcome of one MQTT action for one client. Each callback looks up the
 * MqttConnection by its handle in the ConnectionManager singleton, then updates that connection's
 * status and logs a message. The action type given at construction picks the handler in both
 * onSuccess and onFailure, so one listener instance serves only one kind of action.
 */
package com.lanveria.customer.service.main;

import android.content.Context;
import android.widget.Toast;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import com.lanveria.customer.service.main.MqttConnection.ConnectionStatus;

/**
 * Handles the results of actions relating to a single connection (mqtt client).
 * The connection's status is updated and status messages are passed to that connection.
 */
public class ClientActionListener implements IMqttActionListener {

	/**
	 * The kind of action this listener reports on
	 */
	public enum ActionType{
		CONNECT,
		DISCONNECT,
		SUBSCRIBE,
		PUBLISH;
	}

	private String clientHandle = null;
	private Context context = null;
	/**
	 * Fixed at construction; both callbacks switch on it to choose the handler.
	 */
	private ActionType actionType = null;

	/**
	 * Construct an IMqttActionListener for one action of one client
	 * @param context - context
	 * @param action - action identifier for this call back
	 * @param clientHandle - the client handle of the client being used for this action
	 * @param additionalArgs - not used
	 */
	public ClientActionListener(Context context, ActionType action, String clientHandle, String... additionalArgs){
		this.context = context;
		this.actionType = action;
		this.clientHandle = clientHandle;
	}

	@Override
	public void onSuccess(IMqttToken inToken) {
        // For SUBSCRIBE and PUBLISH the handlers called here have empty bodies, so success for
        // those actions changes nothing.
        switch(actionType) {
            case CONNECT:
                onConnectSuccess();
                break;
            case DISCONNECT:
                onDisconnectSuccess();
                break;
            case SUBSCRIBE:
                onSubscribeSuccess();
                break;
            case PUBLISH:
                onPublishSuccess();
                break;
            default:
                break;

        }
	}

    public void onConnectSuccess()
    {
    	// The handle must already be a key in the manager's map. setStatus also notifies every
    	// listener registered on the connection.
    	MqttConnection connect =  ConnectionManager.getInstance(context).getConnection(clientHandle);
        connect.setStatus(ConnectionStatus.CONNECTED);
        String message = "Client Connected";
        connect.logMessage(message);
    }

    public void onConnectFailure(Throwable exception)
    {
        MqttConnection connection = ConnectionManager.getInstance(context).getConnection(clientHandle);
        connection.setStatus(ConnectionStatus.ERROR);
        connection.logMessage("Client failed to connect");

    }
    
    public void onDisconnectSuccess()
    {
        MqttConnection connection = ConnectionManager.getInstance(context).getConnection(clientHandle);
        connection.setStatus(ConnectionStatus.DISCONNECTED);
        connection.logMessage("Disconnected");

    }
    
    public void onDisconnectFailure(Throwable exception)
    {
        MqttConnection connection = ConnectionManager.getInstance(context).getConnection(clientHandle);
        // A failed disconnect is still recorded as DISCONNECTED rather than ERROR, so listeners
        // see the same status as after a successful disconnect.
        connection.setStatus(ConnectionStatus.DISCONNECTED);
        connection.logMessage("Disconnect Failed - an error occured");
    }

    public void onPublishFailure(Throwable exception)
    {
        
    }
    
    public void onPublishSuccess() {
    }

    public void onSubscribeFailure(Throwable exception)
    {
        // Unlike the connect and disconnect failures, this leaves the connection status untouched
        // and only logs and shows a short toast.
        ConnectionManager.getInstance(context).getConnection(clientHandle).logMessage(
            "Subscribe failed");
        ToastUtils.showToast(context, "Subscribe failed", Toast.LENGTH_SHORT);
    }

    public void onSubscribeSuccess() {
    }

	@Override
	public void onFailure(IMqttToken token, Throwable exception) {
        //判断连接是否已被销毁
        MqttConnection conn = ConnectionManager.getInstance(context).getConnection(clientHandle);
        // A null result means the handle is not in the manager's map, so the failure is dropped
        // and no handler runs.
        if(conn == null)
        {
            return;
        }
        // There is no default branch; the four cases cover every ActionType constant.
        switch(this.actionType){
        case CONNECT:
        	onConnectFailure(exception);
            break;
        case DISCONNECT:
        	onDisconnectFailure(exception);
            break;
        case SUBSCRIBE:
            onSubscribeFailure(exception);
            break;
        case PUBLISH:
            onPublishFailure(exception);
            break;
        }
	}

}
