package com.jalbeza.kin.pulselib.internal.pulse;

/**
 * A named channel on the pulse server.
 */
public interface Pulse {
    boolean connect();

    boolean disconnect();

    boolean isConnected();

    /**
     * Each method reports failure as false rather than throwing.
     */
    boolean publish(PulseMessage message);
}
