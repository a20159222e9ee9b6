/*
 * Wraps one Paho asynchronous client so the chat code works with its own MqttMessage and
 * MqttCallback types and gets every result on the main thread. Each operation writes a trace line
 * through the optional Logger, then forwards to the Paho client. Any action listener passed in is
 * wrapped by onMain, so Paho's worker-thread callbacks are re-posted through one main-looper
 * Handler. Incoming messages are copied into the chat's message type before they cross threads.
 * In-flight state lives only in memory.
 */
package com.lanveria.customer.service.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanveria.customer.service.client.mqttv3.MqttCallback;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The chat's MQTT client over Paho's MqttAsyncClient, in this process. Every callback (the
 * MqttCallback and the action listeners) is delivered on the main thread.
 */
public class MqttAndroidClient {
    private static final String TAG = "MqttAndroidClient";
    private final MqttAsyncClient client;
    /**
     * All hops to the UI thread go through this one Handler, so callbacks run on the main thread
     * in the order Paho raised them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until setTraceCallback is called; every use checks for null, so tracing stays optional
     * and can be switched on at any time.
     */
    private Logger logger;

    public MqttAndroidClient(Context context, String serverUri, String clientId) {
        try {
            // MemoryPersistence keeps in-flight QoS 1 and 2 state only in memory, so it is gone
            // when the process ends. A construction failure is rethrown unchecked, so callers need
            // no try block.
            client = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setTraceCallback(Logger logger) {
        this.logger = logger;
    }

    public void setCallback(final MqttCallback callback) {
        // Paho calls these methods on its own threads; each one forwards to the chat's callback
        // through the main-thread handler.
        client.setCallback(new org.eclipse.paho.client.mqttv3.MqttCallback() {
            @Override
            public void connectionLost(final Throwable cause) {
                // Traced on Paho's thread before the hop, so the log follows the order of the
                // network events.
                trace("connectionLost " + cause);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.connectionLost(cause);
                    }
                });
            }

            @Override
            public void messageArrived(final String topic, org.eclipse.paho.client.mqttv3.MqttMessage received) {
                // Copied field by field on Paho's thread, before the hop, so the main thread only
                // ever sees the chat's own message type.
                final MqttMessage message = new MqttMessage(received.getPayload());
                message.setQos(received.getQos());
                message.setRetained(received.isRetained());
                message.setDuplicate(received.isDuplicate());
                trace("messageArrived " + topic);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An exception from the chat's handler is logged and dropped here; thrown
                        // on the main thread, it would reach the main looper and end the process.
                        try {
                            callback.messageArrived(topic, message);
                        } catch (Exception e) {
                            if (logger != null) {
                                logger.logError(TAG, "messageArrived " + topic, e);
                            }
                        }
                    }
                });
            }

            @Override
            public void deliveryComplete(final IMqttDeliveryToken token) {
                // Deliveries write no trace line; the token is handed on unchanged.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.deliveryComplete(token);
                    }
                });
            }
        });
    }

    public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener listener) throws MqttException {
        trace("connect " + client.getServerURI());
        // The listener is wrapped so that its onSuccess and onFailure run on the main thread; the
        // returned token is Paho's own.
        return client.connect(options, userContext, onMain(listener));
    }

    public IMqttToken subscribe(String topic, int qos, Object userContext, IMqttActionListener listener) throws MqttException {
        trace("subscribe " + topic);
        return client.subscribe(topic, qos, userContext, onMain(listener));
    }

    public IMqttDeliveryToken publish(String topic, MqttMessage message, Object userContext, IMqttActionListener listener) throws MqttException {
        // Only the payload, QoS and retained flag are copied into Paho's message; the duplicate
        // flag is left for Paho.
        org.eclipse.paho.client.mqttv3.MqttMessage out = new org.eclipse.paho.client.mqttv3.MqttMessage(message.getPayload());
        out.setQos(message.getQos());
        out.setRetained(message.isRetained());
        trace("publish " + topic);
        return client.publish(topic, out, userContext, onMain(listener));
    }

    public IMqttToken disconnect(Object userContext, IMqttActionListener listener) throws MqttException {
        trace("disconnect");
        return client.disconnect(userContext, onMain(listener));
    }

    /**
     * Takes no listener, so nothing reports the outcome of this call through an action listener.
     */
    public void reconnect() throws MqttException {
        trace("reconnect");
        client.reconnect();
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    private void trace(String message) {
        if (logger != null) {
            logger.logInfo(TAG, message);
        }
    }

    /**
     * A null listener stays null, so Paho gets no listener at all. Failures are logged on Paho's
     * thread before the hop, so they reach the trace even while the main thread is busy.
     */
    private IMqttActionListener onMain(final IMqttActionListener listener) {
        if (listener == null) {
            return null;
        }
        return new IMqttActionListener() {
            @Override
            public void onSuccess(final IMqttToken token) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(token);
                    }
                });
            }

            @Override
            public void onFailure(final IMqttToken token, final Throwable exception) {
                if (logger != null) {
                    logger.logError(TAG, "action failed: " + exception);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(token, exception);
                    }
                });
            }
        };
    }
}
