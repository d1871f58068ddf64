/*
 * Receives messages on a topic subscribed with this listener; the payload bytes are decoded into a
 * PulseMessage string.
 */
package com.jalbeza.kin.pulselib.internal.adapters;

import com.jalbeza.kin.pulselib.internal.pulse.PulseMessage;

public interface PulseClientMessageListener {
    void messageArrived(String topic, PulseMessage message);
}
