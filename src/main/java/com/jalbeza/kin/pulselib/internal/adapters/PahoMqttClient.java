package com.jalbeza.kin.pulselib.internal.adapters;

import android.content.Context;
import android.support.annotation.Nullable;

import com.jalbeza.kin.pulselib.PulseEnvironmentSettings;
import com.jalbeza.kin.pulselib.internal.pulse.PulseMessage;
import com.jalbeza.kin.pulselib.internal.util.LogFactory;
import com.jalbeza.kin.pulselib.internal.util.PulseLogger;

import java.net.URI;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Adapter over a Paho async client. Every call reports failure as false and logs it rather than
 * throwing. The client is built lazily and is rebuilt after a completed disconnect closes it.
 */
public class PahoMqttClient implements PulseMqttClient {
    private String clientId;
    private Context androidContext;
    private URI serverUri;
    private final PulseLogger Log;
    private IMqttAsyncClient client;
    /**
     * Shared by all instances so that every instance gets its own id suffix, even when callers
     * pass the same base id.
     */
    private static AtomicLong clientCounter = new AtomicLong(0);
    private Object callBackContext;
    private PulseClientActionListener actionCallback;
    /**
     * Setup makes at most 5 tries, 1000 ms apart, so a failing setup can block the caller for
     * about 5 seconds.
     */
    private static final int CLIENT_SETUP_RETRY_COUNT = 5;
    private static final int CLIENT_SETUP_RETRY_WAIT = 1000;
    private static final boolean AUTOMATIC_RECONNECT = true;
    @Nullable
    private String username;
    @Nullable
    private String password;
    private final boolean shouldUseCleanSession;
    /**
     * The Android service forgets a client as soon as it is told to disconnect; until the
     * disconnect is acknowledged, any further call on that client throws.
     */
    private boolean disconnectSent;

    /**
     * Creates the PahoMqttClient with an URI for the MQTT server and the clientId
     * <p>This also sets up the Log, incrementing the counter associated
     * with clientId so that unique clientIds can be created (by default
     * MQTT does not let clients with same id connect to server)
     * @param aServerUri
     */
    PahoMqttClient(URI aServerUri, String aClientId, boolean cleanSession) {
        this(aServerUri, aClientId, null, cleanSession);
    }

    /**
     * Creates the PahoMqttClient with an URI for the MQTT server, the clientId and the
     * Android Context. Also sets up the Log, incrementing the counter associated
     * with clientId so that unique clientIds can be created (by default
     * MQTT does not let clients with same id connect to server)
     * @param aServerUri
     */
    PahoMqttClient(URI aServerUri, String aClientId, Object androidContext, boolean cleanSession) {
        this.serverUri = aServerUri;
        // Builds the id from the base id and the counter: with base "app", the first instance uses
        // "app-0" and the next uses "app-1".
        this.clientId = aClientId + "-" + clientCounter.getAndIncrement();
        // A null context selects the plain async client in setupClient. Any other object that is
        // not a Context fails this cast.
        this.androidContext = (Context) androidContext;
        this.shouldUseCleanSession = cleanSession;
        this.Log = LogFactory.getLogger("PahoMqttClient:" + this.clientId + ":");
        Log.debug("Setting up Android client with server URI " + aServerUri);
        // A failure here is only logged; later calls try the setup again through
        // setupClientIfRequired.
        setupClient();
    }

    /**
     * Creates the PahoMqttClient with an URI for the MQTT server. Also sets up
     * the Log, incrementing the counter associated
     * with clientId so that unique clientIds can be created (by default
     * MQTT does not let clients with same id connect to server)
     *
     * <p>This constructor generates a clientId and also sets the use clean session flag to false by default.
     * @param aServerUri
     */
    PahoMqttClient(URI aServerUri) {
        this(aServerUri, MqttAsyncClient.generateClientId(), false);
    }

    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Method that sets the function to call when connection is complete
     * when calling connect. The additional parameter object is passed to
     * this function.
     * @param callBack
     */
    public boolean setCallBack(Object context, final PulseClientActionListener callBack) {
        if(!setupClientIfRequired())
            return false;
        else {
            actionCallback = callBack;
            callBackContext = context;
            // Replaces any earlier callback. The callback and context fields are read when each
            // event fires, so a later setCallBack also redirects this listener.
            client.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    // reconnect is true when the library's automatic reconnect restored the link.
                    actionCallback.onConnectComplete(callBackContext, reconnect);
                }

                @Override
                public void connectionLost(Throwable cause) {
                    actionCallback.onConnectionLost(callBackContext);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {

                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {

                }
            });
            return true;
        }
    }

    /**
     * Tries to connect with server.
     *
     * @return true if connection attempt transpired successfully
     */
    public boolean connect() {
        // True only means the connect request was sent; the outcome arrives later through the
        // action listener.
        if (!setupClientIfRequired())
            return false;
        else
            return attemptConnection();
    }

    /**
     * Disconnects from the server.
     *
     * @return true if disconnection attempt transpired successfully
     */
    public boolean disconnect() {
        boolean rv = false;
        // A second call before the disconnect is acknowledged is skipped and returns false.
        if(client != null && !disconnectSent && client.isConnected()) {
            try {
                Log.debug("Disconnecting on client with id: " + client.getClientId());
                IMqttToken token = client.disconnect();
                disconnectSent = true;
                token.setActionCallback(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.debug("Disconnected from " + serverUri);
                        // After this the client is null, so the next call builds a new client with
                        // the same client id.
                        closeClient();
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.debug("Disconnect failed to " + serverUri);
                    }
                });
                Log.debug("Sent disconnect request for client:  " + client.getClientId());
                rv = true;
            } catch (MqttException e) {
                Log.error("Exception in disconnecting connection on clientId: " + client.getClientId() +
                        " exception: " + e.getMessage());
            }
        }
        return rv;
    }

    private void closeClient() {
        try {
            Log.debug("Closing client " + client.getClientId());
            client.close();
        } catch (MqttException e) {
            Log.debug("Exception in closing client " + e.getMessage());
        }
        client = null;
        // Cleared so that the next client can be disconnected.
        disconnectSent = false;
    }

    /**
     * Closes the client. Makes sure we are closing a disconnected client. Operation on
     * connected client are undefined.
     *
     * @return true if close was successful
     */
    public boolean close() {
        boolean rv = false;
        // A connected client is left untouched, and the call returns false.
        if(client != null && !client.isConnected()) {
            try {
                client.close();
                client = null;
                rv = true;
            } catch (MqttException e) {
                Log.error("Exception in closing client: " + e.getMessage());
            }
        }
        return rv;
    }

    /**
     * Returns true once the request is accepted, while the connection may still fail later.
     */
    private boolean attemptConnection() {
        boolean rv;
        try {
            // The listener goes with the request: a plain async client calls only that one.
            client.connect(getDefaultConnectionOptions(), null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.debug("Connect SUCCESS to " + serverUri);
                    if (disconnectSent) {
                        // told to disconnect while this success was on its way
                        return;
                    }
                    // While disconnected, up to 10 messages are held and persisted. When the
                    // buffer is full, the oldest is dropped: an 11th message evicts the 1st.
                    DisconnectedBufferOptions bufferOpts = new DisconnectedBufferOptions();
                    bufferOpts.setBufferEnabled(true);
                    bufferOpts.setBufferSize(10);
                    bufferOpts.setPersistBuffer(true);
                    bufferOpts.setDeleteOldestMessages(true);
                    // setBufferOpts is not on IMqttAsyncClient, so the concrete type is needed.
                    // setupClient only ever creates these two types.
                    if (client instanceof MqttAndroidClient)
                        ((MqttAndroidClient)(client)).setBufferOpts(bufferOpts);
                    else
                        ((MqttAsyncClient)(client)).setBufferOpts(bufferOpts);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    MqttException mException = asyncActionToken.getException();
                    // An already-connected client, or a connect already in progress, means another
                    // attempt holds the link, so no retry is made. Any other reason waits one
                    // second and sends a fresh connect, and each failure starts the next attempt.
                    switch(mException.getReasonCode()) {
                        case MqttException.REASON_CODE_CLIENT_CONNECTED:
                            Log.debug("Connect failed since client is already connected." +
                                        "Not retrying");
                            break;
                        case MqttException.REASON_CODE_CONNECT_IN_PROGRESS:
                            Log.debug("Connect failed since connection is in progress." +
                                    "Not retrying");
                            break;
                        default:
                            Log.debug( "Connect FAILED to " + serverUri + " exception " +
                                    exception);
                            Log.debug("Re-attempting connection...");
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                Log.error("Got interrupted while waiting before attempting" +
                                        " to reconnect..." + e);
                                // Interruption ends the retry chain.
                                return;
                            }
                            attemptConnection();  //Retry connection
                            break;
                    }
                }
            });
            rv = true;
        }catch (MqttException e) {
            Log.error("Failed to connect " + e);
            rv = false;
        }
        return rv;
    }

    private MqttConnectOptions getDefaultConnectionOptions() {
        MqttConnectOptions defaultOptions = new MqttConnectOptions();
        // After a dropped link the library reconnects by itself and reports it through
        // connectComplete.
        defaultOptions.setAutomaticReconnect(AUTOMATIC_RECONNECT);
        defaultOptions.setCleanSession(shouldUseCleanSession);
        // Credentials are sent only when both are non-blank; otherwise the connect carries
        // neither. They are read at each connect, so setCredentials affects only later connects.
        if (StringUtils.isNotBlank(username) &&
                StringUtils.isNotBlank(password)) {
            defaultOptions.setUserName(username);
            defaultOptions.setPassword(password.toCharArray());
        }

        if (PulseEnvironmentSettings.shouldTrustAllSSL()) {
            defaultOptions.setSocketFactory(SSLCertForDev.getInSecureSocketFactory());
        }
        return defaultOptions;
    }

    /**
     * Publishes messageContent to specified topic
     * @param topic
     * @param messageContent
     * @see #setupClient()
     */
    public boolean publish(String topic, String messageContent, int qos, boolean retained) {
        boolean rv = false;
        if(setupClientIfRequired()) {
            // Returns false while not connected.
            if(client.isConnected()) {
                try {
                    // Uses the platform default charset, which is UTF-8 on Android. A null
                    // messageContent throws here.
                    client.publish(topic, messageContent.getBytes(), qos, retained);
                    rv = true;
                } catch (MqttException e) {
                    Log.error("Failed to publish to topic " + topic + " " + e);
                }
            }
        }
        return rv;
    }

    /**
     * Subscribes to a topic in the MQTT server
     * @param topic
     * @param qos
     * @return true if the subscription is successful
     * @see #setupClient()
     */
    public boolean subscribe(String topic, int qos) {
        boolean rv;
        if(!setupClientIfRequired())
            rv = false;
        else if(!client.isConnected())
            rv = false;
        else {
            // Without a caller listener, arriving messages are only logged.
            SubscribeActionListener actionListener = new SubscribeActionListener();
            SubscribeMessageListener messageListener = new SubscribeMessageListener();
            try {
                client.subscribe(topic, qos, null, actionListener, messageListener);
                rv = true;
            } catch (MqttException e) {
                Log.error("Failed to subscribe to topic " + topic + " " + e);
                rv = false;
            }
        }
        return rv;
    }

    /**
     * Subscribes to a topic in the MQTT server
     * @param topic
     * @param qos
     * @param messageListener The discrete callback to handle the message
     * @return true if the subscription is successful
     * @see #setupClient()
     */
    public boolean subscribe(String topic, int qos, final PulseClientMessageListener messageListener) {
        boolean rv;
        if (!setupClientIfRequired())
            rv = false;
        else if (!client.isConnected())
            rv = false;
        else {
            SubscribeActionListener actionListener = new SubscribeActionListener();
            try {
                client.subscribe(topic, qos, null, actionListener, new IMqttMessageListener() {
                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws Exception {
                        // Decodes with the default charset, matching the encoding in publish.
                        messageListener.messageArrived(topic, new PulseMessage(new String(message.getPayload())));
                    }
                });
                rv = true;
            } catch (MqttException e) {
                Log.error("Failed to subscribe to topic " + topic + " " + e);
                rv = false;
            }
        }
        return rv;
    }

    public boolean unsubscribe(String topic) {
        boolean result = false;
        // True means the request was sent; no listener reports the result.
        if(setupClientIfRequired() && client.isConnected()) {
            try {
                Log.debug("Unsubscribing from topic: " + topic);
                client.unsubscribe(topic);
                result = true;
            } catch (MqttException e) {
                Log.error("Failed to unsubscribe from topic: " + topic + " Error:" + e);
            }
        }
        return result;
    }

    /**
     * Synchronized so that concurrent setupClient calls create at most one client.
     */
    private synchronized boolean setupClient() {
        boolean rv = true;
        if(client == null) {
            try {
                if(androidContext != null) {
                    // Having a context selects the Android service client; otherwise a plain async
                    // client is used.
                    client = new MqttAndroidClient(androidContext, serverUri.toString(), clientId);
                    Log.debug("Created Android client with client id " + clientId + " cleanSession: "
                            + shouldUseCleanSession);
                }
                else
                    client = new MqttAsyncClient(serverUri.toString(), clientId);
            } catch (MqttException e) {
                Log.error("Failed to create client" + e);
                rv = false;
            }
        }
        return rv;
    }

    public boolean isConnected() {
        return ((client == null)? false : client.isConnected());
    }
    /**
     * Makes up to CLIENT_SETUP_RETRY_COUNT tries, sleeping CLIENT_SETUP_RETRY_WAIT ms after each
     * failed one. Returns false after the last failure or on interruption.
     */
    private boolean setupClientIfRequired() {
        boolean retVal;
        if(client == null) {
            int currentTryCount = 0;
            retVal = false;
            while (!retVal && currentTryCount < CLIENT_SETUP_RETRY_COUNT) {
                retVal = setupClient();
                if(client != null) {
                    break;
                }
                try {
                    Thread.sleep(CLIENT_SETUP_RETRY_WAIT);
                    ++currentTryCount;
                } catch (InterruptedException e) {
                    Log.debug("Interrupted during client setup retry, giving up " + e);
                    break;
                }
            }
        }
        else {
            retVal = true;
        }
        return retVal;
    }

    private class SubscribeActionListener implements IMqttActionListener {
        public void onSuccess(IMqttToken asyncActionToken) {
            // Each subscribe call here names one topic, so index 0 is that topic.
            Log.debug("subscription success for topic: " + asyncActionToken.getTopics()[0]);
        }

        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            Log.debug("subscription failed for topic: " + asyncActionToken.getTopics()[0]);
        }
    }

    private class SubscribeMessageListener implements IMqttMessageListener {
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            Log.info("On topic: " + topic + " message: " + message.toString());
        }
    }
}
