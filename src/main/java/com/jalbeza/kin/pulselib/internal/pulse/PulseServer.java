/*
 * Holds the scheme, host and port of a pulse server and joins them into a java.net.URI, optionally
 * with a path appended.
 */
package com.jalbeza.kin.pulselib.internal.pulse;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * Pulse Server connection abstraction. Essentially the server endpoints used in connecting
 * During Pulse Connect
 */

public class PulseServer {

    /**
     * Used by the two-argument constructor; a scheme passed in must likewise include "://", since
     * getURI concatenates it directly before the host.
     */
    private static final String DEFAULT_PROTOCOL_SCHEME = "ws://";

    String protocolScheme;  // Example: ws:// or wss:// (uses java.net.URI)
    String server;
    int port;

    public String getProtocolScheme() {
        return protocolScheme;
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    public PulseServer(String serverAddress, int serverPort) {
        server = serverAddress;
        port = serverPort;
        protocolScheme = DEFAULT_PROTOCOL_SCHEME;
    }

    public PulseServer(String scheme, String serverAddress, int serverPort) {
        protocolScheme = scheme;
        server = serverAddress;
        port = serverPort;
    }

    public URI getURI(String urlPath) throws URISyntaxException{
        String serverUri = protocolScheme + server + ":" + port;
        if (StringUtils.isNotBlank(urlPath))
        {
            serverUri += urlPath;
        }
        return new URI(serverUri);  // server endpoint URI
    }
}
