package com.jalbeza.kin.pulselib.internal.pulse;

/**
 * Where the pulse server is. A run points these at its own server.
 */
public class PulseServerConstants {
    /**
     * Mutable statics, read whenever a pulse creates its client on connect.
     */
    public static String PULSE_SERVER_HOST = "pulse.service.example";
    public static int PULSE_SERVER_PORT = 9001;
}
