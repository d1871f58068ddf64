package com.jalbeza.kin.pulselib.internal.pulse;

/**
 * A message travelling on a pulse: its JSON text, which toString gives back.
 */
public class PulseMessage {
    private final String json;

    /**
     * The text is stored as given, with no parsing or checks.
     */
    public PulseMessage(String json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return json;
    }
}
