package com.jalbeza.kin.pulselib;

import android.content.Context;
import android.content.Intent;

import com.jalbeza.kin.pulselib.events.MqttNetworkConnectionEvent;
import com.jalbeza.kin.pulselib.internal.location.LocationManager;
import com.jalbeza.kin.pulselib.internal.location.PulseLocationUpdaterService;
import com.jalbeza.kin.pulselib.internal.persistence.PulseDbManager;
import com.jalbeza.kin.pulselib.internal.pulse.DataPulse;
import com.jalbeza.kin.pulselib.internal.pulse.PublisherControlPulse;
import com.jalbeza.kin.pulselib.internal.pulse.Pulse;
import com.jalbeza.kin.pulselib.internal.pulse.PulseCallBack;
import com.jalbeza.kin.pulselib.internal.pulse.PulseFactory;
import com.jalbeza.kin.pulselib.internal.pulse.PulseLocationDataMessage;
import com.jalbeza.kin.pulselib.internal.pulse.PulseMessage;
import com.jalbeza.kin.pulselib.internal.pulse.PulseMessageType;
import com.jalbeza.kin.pulselib.internal.pulse.SubscriberControlPulse;
import com.jalbeza.kin.pulselib.internal.util.LogFactory;
import com.jalbeza.kin.pulselib.internal.util.PulseDebugNotifier;
import com.jalbeza.kin.pulselib.internal.util.PulseLogger;
import com.jalbeza.kin.pulselib.internal.util.PulsePlatform;

import java.util.Collection;

import org.greenrobot.eventbus.EventBus;

/**
 * A public class that allows realtime data messaging into and out of the
 * cloud.
 *
 */
public class PulseManager {
    /**
     * Each field is set once in the private constructor; a later initialize() call reuses them and
     * never replaces the owner participant or the app context.
     */
    private final PulseLogger Log = LogFactory.getLogger(PulseManager.class.getSimpleName());
    private SubscriberControlPulse subscriberControlPulse;
    private PulseFactory pulseFactory;
    private Participant thisAppParticipant; // Identity of the user of this app
    private static PulseManager instance;
    private ConversationManager conversationManager;

    /**
     * private constructor - ensure only one instance of this class is created
     *
     */
    private PulseManager(Participant owner, Object appContext) {
        // The owner passed to the first initialize() call fixes the identity for the process;
        // owners passed to later calls are ignored.
        thisAppParticipant = owner;

        // The factory has to be registered before any pulse is requested, since every pulse getter
        // below goes through it.
        pulseFactory = new PulseFactory();
        pulseFactory.register(PulsePlatform.PULSE_PLATFORM_ANDROID, appContext,
                thisAppParticipant, new MyPulseCallBack());

        // The context is cast to Context here, so a non-Android object passed as the application
        // context fails at this line with a ClassCastException.
        PulseDbManager.getInstance((Context) appContext);

        // Conversation and location managers are wired to each other and to the owner before the
        // control pulse connects, so an incoming message can be handled as soon as it arrives.
        conversationManager = ConversationManager.getInstance();
        LocationManager locationManager = LocationManager.getInstance();
        conversationManager.setLocationManager(locationManager);
        conversationManager.setOwnerParticipant(thisAppParticipant);
        locationManager.setConversationManager(conversationManager);

        // Must run last: it needs pulseFactory registered and thisAppParticipant set.
        initializeSubscriberControlPulse();

    }

    /**
     * This is the first API call that should be invoked by any client to start
     * using the messaging service.
     *
     * @param ownerParticipant
     * @param applicationContext - application context
     * @return the singleton instance
     */
    public synchronized static PulseManager initialize(Participant ownerParticipant,
                                                       Object applicationContext) {

        // Synchronized on the class, so two threads calling initialize() at the same time still
        // build only one instance.
        if (instance == null) {
            instance = new PulseManager(ownerParticipant, applicationContext);
        } else {

            // already initialized: reconnect the control pulse if needed and refresh conversations
            instance.initializeSubscriberControlPulse();

            // Only a repeat call refreshes conversations; the first call relies on the
            // constructor's setup instead.
            ConversationManager.getInstance().refresh();
        }

        return instance;
    }

    /**
     * Retrieve the conversation manager instance from PulseManager.
     *
     * @return the singleton instance of the conversation manager.
     */
    public ConversationManager getConversationManager() {
        return conversationManager;
    }

    /**
     * Returns the instance created by the initialize() call.
     *
     * @return the initialized instance
     * @throws IllegalStateException if initialize() has not been called
     */
    synchronized static PulseManager getInitializedInstance() {
        // Package-private and throws rather than returning null, so the static helpers below need
        // initialize() to have been called first.
        if (instance == null) {
            throw new IllegalStateException("PulseManager has not been initialized");
        }
        return instance;
    }

    /**
     * Check if the app is connected to MqttServer
     *
     * @return true if the connection is up
     */
    public static boolean isConnectedToMqttServer() {
        PulseManager pm = getInitializedInstance();

        boolean rc = false;
        // Both checks must pass; the control pulse can report connected while the conversation
        // manager has already seen the server connection drop.
        if (!pm.subscriberControlPulse.isConnectedToServer()) {
            pm.Log.info("Subscriber control pulse not connected");
            rc = false;
        } else if (pm.conversationManager.hasLostServerConnection()) {
            pm.Log.info("Conversation manager reports lost connection");
            rc = false;
        } else { // connection is up
            pm.Log.debug("Connection to MQTT server is UP");
            rc = true;
        }

        return rc;
    }

    /**
     * Check if the app is connected to MqttServer, and
     * publish an event on whether the connectivity is available or not.
     */
    public static void checkAndPublishMqttConnectivityEvent() {
        // The event is posted on the EventBus default instance even when the result is false, so
        // subscribers hear about disconnection too.
        boolean isConnected = PulseManager.isConnectedToMqttServer();
        // publish an event to notify subscribers
        EventBus.getDefault().post(new MqttNetworkConnectionEvent(isConnected));
    }

    /**
     * This is a means of turning on the Android location service from the
     * client application.
     *
     * @param ctx
     */
    public static void startLocationUpdater(Context ctx) {
        // startService is called on each invocation; whether a running service is started again
        // depends on the Android service lifecycle.
        Intent intent = new Intent(ctx, PulseLocationUpdaterService.class);
        ctx.startService(intent);
    }

    /**
     * Return false if location service has been suspended across the device
     * for some reason.
     *
     * @return true if the location service is available
     */
    public static boolean isLocationServiceAvailable() {
        return PulseLocationUpdaterService.isLocationServiceAvailable();
    }

    // ///////////////////////////////////////////////////////////
    // ///////////////// Debug API below ///////////////////////
    // ///////////////////////////////////////////////////////////
    /**
     * for debugging purposes - enable or disable debug notifications.
     *
     * @param enabled
     */
    public static void setDebugNotificationsEnabled(boolean enabled) {
        PulseDebugNotifier.setDebugEnabled(enabled);
    }

    /**
     * Setup the single subscriber control pulse, or reconnect it if it
     * already exists but is not connected.
     */
    private void initializeSubscriberControlPulse() {
        // A connected pulse is left alone, so repeated initialize() calls never open a second
        // subscription.
        if (subscriberControlPulse != null) {
            if (!subscriberControlPulse.isConnected()) {
                subscriberControlPulse.connect();
            }
        } else {
            // The pulse is created only when it is null, so the instance holds one subscriber
            // control pulse for its whole life.
            subscriberControlPulse = pulseFactory
                    .getSubscriberControlPulse(thisAppParticipant);
            subscriberControlPulse.connect();
        }
    }

    /**
     * Used for sending control messages to another participants control pulse.
     *
     * @param target
     * @param callBack
     * @return the connected control pulse
     */
    PublisherControlPulse getControlPulse(Participant target, PulseCallBack callBack) {
        // A new publisher pulse is connected on each call; the caller owns the returned pulse.
        PublisherControlPulse targetControlPulse = pulseFactory
                .getPublisherControlPulse(target, callBack);
        targetControlPulse.connect();
        return targetControlPulse;
    }

    /**
     * Used for sending and receiving data messages for a given pulse
     * identifier.
     *
     * @param pulseName a string that identifies the pulse.
     * @param callBack
     * @return the connected data pulse
     */
    DataPulse getDataPulse(String pulseName, PulseCallBack callBack) {
        // This overload names the pulse by string; the overload below derives it from the
        // subscriber collection.
        DataPulse pulse = pulseFactory.getDataPulse(
                thisAppParticipant, pulseName, callBack);
        pulse.connect();
        return pulse;
    }

    public DataPulse getDataPulse(Collection<Participant> subscribers,
                           PulseCallBack callBack) {
        DataPulse pulse = pulseFactory.getDataPulse(
                thisAppParticipant, subscribers, callBack);
        pulse.connect();
        return pulse;
    }

    /**
     * Process incoming control message. Only messages for setting up a new
     * conversation are handled.
     *
     * @param message
     */
    private void handleIncomingControlMessage(PulseMessage message) {
        // The control payload is parsed as a location data message, and a null result means the
        // message was malformed.
        PulseLocationDataMessage ctrlMessage = PulseLocationDataMessage
                .fromPulseMessage(message);
        if (ctrlMessage == null) {
            Log.error("Invalid control message: " + message);
            return;
        }
        PulseMessageType type = ctrlMessage.getPulseMessageType();
        if (type == null) {
            Log.error("Invalid message type in message: " + message);
            return;
        }
        // Message types other than INITIATE_CONVERSATION are silently ignored.
        if (type == PulseMessageType.INITIATE_CONVERSATION) {
            final Participant target = new Participant(
                    ctrlMessage.getContactId(), ctrlMessage.getPhoneNumber());
            // A conversation we started ourselves comes back on our own control pulse, so it is
            // skipped here.
            if (!thisAppParticipant.equals(target)) {
                // only join the conversation if it's not your own
                conversationManager.joinConversation(target, ctrlMessage);
            }
        }
    }

    // ////////////////////////////////////////////////////
    // //////// Callbacks for the control pulses ////////
    // ////////////////////////////////////////////////////
    private class MyPulseCallBack implements PulseCallBack {

        @Override
        public void connectionComplete(Pulse aPulse) {
            Log.debug("Connection complete for pulse: " + aPulse);
        }

        @Override
        public void connectionLost(Pulse aPulse) {
            Log.debug("Connection lost for pulse: " + aPulse);
        }

        @Override
        public void onReconnect(Pulse aPulse) {
            Log.debug("Re-connected on pulse: " + aPulse);
        }

        @Override
        public void messageArrived(Pulse aPulse, String topicName,
                                   PulseMessage message) {
            // This callback is registered for the factory, but only messages from the subscriber
            // control pulse get processed; any other pulse is logged as an error.
            if (subscriberControlPulse.equals(aPulse)) {
                Log.debug("Received control message on pulse: " + aPulse + ": "
                        + message.toString());
                handleIncomingControlMessage(message);
            } else {
                Log.error("Received unexpected data message: " + aPulse + ": "
                        + message.toString());
            }
        }
    }
}
