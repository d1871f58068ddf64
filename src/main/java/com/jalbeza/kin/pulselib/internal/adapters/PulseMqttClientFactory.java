package com.jalbeza.kin.pulselib.internal.adapters;

import android.support.annotation.Nullable;

import com.jalbeza.kin.pulselib.internal.pulse.PulseServer;

import java.net.URI;
import java.net.URISyntaxException;

public class PulseMqttClientFactory {
    /**
     * A single context shared by every client created afterwards; clients created earlier keep
     * what they were built with.
     */
    private static Object androidContext;

    /**
     * Set the Android context. Must do this before calling {@link #getMqttClient(PulseServer, String, String, boolean)}
     * if we are using the Android environment.
     *
     * @param context
     */
    public static void setAndroidContext(Object context) {
        androidContext = context;
    }

    /**
     * Returns an MQTT client for a specified URI and MQTT broker
     *
     * @param server Instance of a {@link PulseServer} pointing to a MQTT broker
     * @param urlPath Path used to build the server URI
     * @param clientId Client Id via which to connect
     * @param cleanSession Flag to indicate clean session
     * @return the client, or null if the server URI is invalid
     */
    @Nullable
    public static PulseMqttClient getMqttClient(PulseServer server, String urlPath, String clientId,
            boolean cleanSession) {
        PulseMqttClient client = null;
        URI serverUri;
        try {
            // An invalid URI makes this return null without building a client.
            serverUri = server.getURI(urlPath);
        } catch (URISyntaxException e) {
            return client;
        }

        // Without a context the client is a plain async client, not the Android service client.
        // Either way the client id gets a counter suffix.
        if (PulseMqttClientFactory.androidContext != null)
            client = new PahoMqttClient(serverUri, clientId, PulseMqttClientFactory.androidContext, cleanSession);
        else
            client = new PahoMqttClient(serverUri, clientId, cleanSession);

        return client;
    }
}
