/*
 * Serves as the base for pulses that each own one MQTT client, connected to the server at the host
 * and port in PulseServerConstants, on a URL path and client id that subclasses may override.
 * connect creates the client lazily and installs a ConnectionListener, and disconnect drops it.
 * The client field therefore identifies the current connection, and late connect callbacks and
 * subscribed listeners compare against it to ignore a superseded client. All client access is
 * synchronized on the pulse. When a connection completes, the pulse marks itself connected to the
 * server and runs doSubscribe, and only then tells the PulseCallBack whether this was a first
 * connect or a reconnect.
 */
package com.jalbeza.kin.pulselib.internal.pulse;

import com.jalbeza.kin.pulselib.internal.adapters.PulseClientActionListener;
import com.jalbeza.kin.pulselib.internal.adapters.PulseClientMessageListener;
import com.jalbeza.kin.pulselib.internal.adapters.PulseMqttClient;
import com.jalbeza.kin.pulselib.internal.adapters.PulseMqttClientFactory;
import com.jalbeza.kin.pulselib.internal.util.LogFactory;
import com.jalbeza.kin.pulselib.internal.util.PulseLogger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A pulse on its own MQTT client, connected to the pulse server on the pulse's URL path.
 */
public abstract class AbstractPulse implements Pulse {
    private final PulseLogger Log = LogFactory.getLogger("AbstractPulse");

    protected final String pulseName;
    protected final PulseCallBack pulseCallBack;
    /**
     * Set when a connection completes and cleared on disconnect or connection loss; this differs
     * from isConnected, which asks the client itself.
     */
    protected final AtomicBoolean connectedToServer = new AtomicBoolean(false);
    private final int qos;
    private final boolean cleanSession;
    /**
     * Null before the first connect and after each disconnect, and replaced only while holding the
     * pulse's lock.
     */
    private PulseMqttClient client;

    AbstractPulse(PulseCallBack callBack, String pulseName, int qos, boolean cleanSession) {
        this.pulseCallBack = callBack;
        this.pulseName = pulseName;
        this.qos = qos;
        this.cleanSession = cleanSession;
    }

    @Override
    public synchronized boolean connect() {
        // The client is reused across connect calls until disconnect; if the factory returns null,
        // the field stays null so the next connect tries again.
        if (client == null) {
            PulseServer server = new PulseServer(PulseServerConstants.PULSE_SERVER_HOST,
                    PulseServerConstants.PULSE_SERVER_PORT);
            client = PulseMqttClientFactory.getMqttClient(server, getUrlPath(), getClientId(),
                    cleanSession);
            if (client == null) {
                Log.error("No client for pulse " + this);
                return false;
            }
            // Passing the client as the context lets the listener compare it with whichever client
            // is current when the callback arrives.
            client.setCallBack(client, new ConnectionListener());
        }
        return client.connect();
    }

    /**
     * The client is dropped; a later connect opens a new one.
     */
    @Override
    public synchronized boolean disconnect() {
        connectedToServer.set(false);
        // Without a client the result is false, and the field is cleared either way.
        boolean result = client != null && client.disconnect();
        client = null;
        return result;
    }

    @Override
    public synchronized boolean isConnected() {
        return client != null && client.isConnected();
    }

    public boolean isConnectedToServer() {
        return connectedToServer.get();
    }

    protected synchronized boolean publish(String topic, PulseMessage message, boolean retained) {
        // Returns false when there is no client; otherwise the message's JSON text is sent at this
        // pulse's fixed QoS.
        return client != null && client.publish(topic, message.toString(), qos, retained);
    }

    /**
     * Messages reach the listener until this pulse is disconnected.
     */
    protected synchronized boolean subscribe(String topic, int topicQos,
                                             final PulseClientMessageListener listener) {
        // Captures the client that is current at subscription time, so messages arriving on it
        // after a disconnect or a new connect are dropped once it no longer equals the field.
        final PulseMqttClient subscribed = client;
        return client != null && client.subscribe(topic, topicQos, new PulseClientMessageListener() {
            @Override
            public void messageArrived(String arrivedTopic, PulseMessage message) {
                synchronized (AbstractPulse.this) {
                    if (subscribed != client) {
                        return;
                    }
                }
                // Runs after the lock is released, so the listener never executes while it holds
                // the pulse's monitor.
                listener.messageArrived(arrivedTopic, message);
            }
        });
    }

    /**
     * Subscribes to what this pulse receives; nothing by default.
     */
    protected boolean doSubscribe() {
        return true;
    }

    protected void onConnectionComplete(boolean reconnect) {
        connectedToServer.set(true);
        doSubscribe();
    }

    String getUrlPath() {
        // For example, the pulse name data_a_b gives the path /data_a_b.
        return "/" + pulseName;
    }

    String getClientId() {
        return pulseName;
    }

    private class ConnectionListener implements PulseClientActionListener {
        @Override
        public void onConnectComplete(Object context, boolean reconnect) {
            synchronized (AbstractPulse.this) {
                if (context != client) {
                    // this pulse was disconnected while its client was connecting
                    ((PulseMqttClient) context).disconnect();
                    return;
                }
            }
            // Runs before the callback is told, so connectedToServer is already true and
            // subscriptions are requested by the time connectionComplete or onReconnect fires.
            onConnectionComplete(reconnect);
            if (reconnect) {
                pulseCallBack.onReconnect(AbstractPulse.this);
            } else {
                pulseCallBack.connectionComplete(AbstractPulse.this);
            }
        }

        @Override
        public void onConnectionLost(Object context) {
            // Only the server flag is cleared here; the client field is kept, unlike in
            // disconnect.
            connectedToServer.set(false);
            pulseCallBack.connectionLost(AbstractPulse.this);
        }

        @Override
        public void onPublishSuccess() {
        }

        @Override
        public void onPublishFailure() {
        }
    }
}
