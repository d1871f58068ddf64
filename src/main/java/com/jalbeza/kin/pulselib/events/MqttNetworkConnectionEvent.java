package com.jalbeza.kin.pulselib.events;

/**
 * published with the current Mqtt network connection status
 */
public class MqttNetworkConnectionEvent {
    /**
     * The value is captured when the event is created, so a late subscriber can see a status that
     * is out of date.
     */
    private final boolean connected;
    public MqttNetworkConnectionEvent(boolean connectionStatus) {
        this.connected = connectionStatus;
    }

    /**
     * @return true if the app is connected to the MQTT server
     */
    public boolean isConnected(){
        return connected;
    }
}
