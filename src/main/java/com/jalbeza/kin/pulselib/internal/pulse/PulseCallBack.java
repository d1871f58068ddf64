package com.jalbeza.kin.pulselib.internal.pulse;

/**
 * Connection and message events of a pulse.
 */
public interface PulseCallBack {
    void connectionComplete(Pulse aPulse);

    void connectionLost(Pulse aPulse);

    /**
     * Called instead of connectionComplete when the client has reconnected.
     */
    void onReconnect(Pulse aPulse);

    void messageArrived(Pulse aPulse, String topicName, PulseMessage message);
}
