/*
 * An MQTT connection whose operations report results as booleans rather than exceptions. In the
 * Paho implementation, true means a request was sent, not completed, and publish, subscribe and
 * unsubscribe return false while disconnected.
 */
package com.jalbeza.kin.pulselib.internal.adapters;

public interface PulseMqttClient {
    void setCredentials(String username, String password);

    boolean setCallBack(Object context, final PulseClientActionListener callBack);

    boolean connect();

    boolean disconnect();

    boolean publish(String topic, String messageContent, int qos, boolean retained);

    boolean subscribe(String topic, int qos);

    boolean subscribe(String topic, int qos, final PulseClientMessageListener messageListener);

    boolean unsubscribe(String topic);

    boolean isConnected();
}
