package com.jalbeza.kin.pulselib.internal.pulse;

/**
 * Types of location data messages; the name travels in the message.
 */
public enum PulseMessageType {
    /**
     * Matched by name, so renaming a constant changes what is sent and what is recognized.
     */
    INITIATE_CONVERSATION,
    START_LOCATION_SHARING,
    LOCATION_UPDATE,
    STOP_LOCATION_SHARING
}
