package com.lanveria.customer.service.client.mqttv3;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

/**
 * Events of the chat's MQTT connection, delivered on the main thread.
 */
public interface MqttCallback {
    void connectionLost(Throwable cause);

    void messageArrived(String topic, MqttMessage message) throws Exception;

    void deliveryComplete(IMqttDeliveryToken token);
}
