package com.jalbeza.kin.pulselib;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.jalbeza.kin.pulselib.events.LocationSharingEvent;
import com.jalbeza.kin.pulselib.events.LocationUpdateEvent;
import com.jalbeza.kin.pulselib.events.PresenceChangeEvent;
import com.jalbeza.kin.pulselib.internal.persistence.PulseDbManager;
import com.jalbeza.kin.pulselib.internal.pulse.DataPulse;
import com.jalbeza.kin.pulselib.internal.pulse.Pulse;
import com.jalbeza.kin.pulselib.internal.pulse.PulseCallBack;
import com.jalbeza.kin.pulselib.internal.pulse.PulseLocationDataMessage;
import com.jalbeza.kin.pulselib.internal.pulse.PulseMessage;
import com.jalbeza.kin.pulselib.internal.pulse.PulseMessageType;
import com.jalbeza.kin.pulselib.internal.pulse.PulsePresenceMessage;
import com.jalbeza.kin.pulselib.internal.util.LogFactory;
import com.jalbeza.kin.pulselib.internal.util.PulseLogger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;

/**
 * Base class for 1 to 1 and group conversations
 */
public abstract class AbstractConversation implements Conversation {

    /**
     * Shared by all conversations; the inner control callback uses its own logger.
     */
    private static final transient PulseLogger Logger = LogFactory.getLogger("AbstractConversation");

    /**
     * Location updates reach the DB at most once per this many seconds; start and stop events
     * always save.
     */
    private static final transient int LOCATION_UPDATE_SAVE_TO_DB_FREQUENCY_SECONDS = 30;

    /*
     * Database id to identify in local DB. A value <= 0 identifies that this is a new conversation
     */
    private long databaseId = -1;

    /**
     * pulse name of this conversation. Same for both participants.
     */
    private String pulseName;
    /**
     * time stamp of last location update save to DB to restrict frequency of DB writes.
     */
    private long lastLocationUpdateSaveToDb = 0L;
    /**
     * type of this conversation
     */
    private final ConversationType conversationType;

    /**
     * determines if conversation is actively viewed by UI in this case we have to generate
     * locationUpdate events on location update.
     */
    private boolean isActivelyViewed = false;

    /**
     * end time in epoch milliseconds until which we will share our location.
     */
    private long activeSharingEndTimeMillis = 0L;

    // TODO: move this to datamember of ParticipantConversationStatus.
    private AtomicBoolean sharingLocation = new AtomicBoolean(false);
    // self information
    private ParticipantConversationStatus selfStatus = new ParticipantConversationStatus();
    // participant who owns us
    /* non final*/ Participant ownerParticipant;

    // Flag indicating whether the other end is currently watching our location.
    private AtomicBoolean otherEndWatching = new AtomicBoolean(false);

    // pulse related data which does not need to be initialized from local DB on load
    // set to true if data pulse is connected to server
    private transient AtomicBoolean dataPulseConnectedToServer = new AtomicBoolean(false);
    // indicate that data pulse has connected atleast once to server.
    private transient AtomicBoolean dataPulseConnectedAtleastOnce = new AtomicBoolean(false);

    /**
     * data pulse used for sending data like location messages and presence messages
     */
    @Nullable
    /* non final */ transient DataPulse dataPulse;
    // signal that we have been "actively disconnected" from dataPulse as it is not required.
    private transient AtomicBoolean dataPulseActivelyDisconnected = new AtomicBoolean(true);
    // signal that this object has been deleted from database and and should not be used henceforth.
    @SuppressWarnings("FieldCanBeLocal")
    private transient AtomicBoolean isDeleted = new AtomicBoolean(false);
    // used for stashing data message to published in case dataPulse is not yet connected.
    private transient AtomicReference<PulseMessage> pendingDataMessage = new
            AtomicReference<>(null);

    /**
     * One Gson instance serves every conversation when serializing outgoing pulse messages.
     */
    private static final transient Gson gson = new Gson();

    /**
     * Constructor to be called from derived class constructor.
     *
     * @param ownerParticipant   participant which owns this conversation
     * @param pulseName          pulse name for this conversation
     * @param conversationType   type of this conversation.
     */
    AbstractConversation(Participant ownerParticipant,
                         String pulseName, ConversationType conversationType) {
        this.ownerParticipant = ownerParticipant;
        this.pulseName = pulseName;
        this.conversationType = conversationType;
    }

    /**
     * Resets the transient state a DB load leaves at its field defaults (null), so every atomic is
     * usable and the data pulse counts as actively disconnected until setupDataPulse runs.
     */
    public void postDBLoadRefresh() {
        // initialize all transients whose default value is not suitable after reload from DB.
        dataPulseConnectedToServer = new AtomicBoolean(false);
        // Cleared so isDataPulseReady stays false until a fresh connectionComplete arrives;
        // outgoing messages are stashed until then.
        dataPulseConnectedAtleastOnce = new AtomicBoolean(false);
        // signal actively disconnected so that no reconnection happens.
        dataPulseActivelyDisconnected = new AtomicBoolean(true);
        isDeleted = new AtomicBoolean(false);
        // Nothing stashed before the reload is carried over; the single pending slot starts empty.
        pendingDataMessage = new AtomicReference<PulseMessage>(null);
    }

    /**
     * attempts to restore pulse connections if required. This can potentially be called every time
     * ConversationManager has to provide this instance to an user of this framework or its own
     * methods. So it should be designed to be light weight if not required to do anything heavy.
     */
    public void refreshPulseConnections() {
        // currently dataPulse is setupon demand do nothing here. But leaving the placeholder
        // in case of need at later time.
    }

    @Override
    public ConversationType getConversationType() {
        return conversationType;
    }

    /**
     * must be called based on view activity of the conversation
     *
     * @param isActive True if conversation is being viewed by user.
     */
    public void setIsActivelyViewed(boolean isActive) {
        this.isActivelyViewed = isActive;

        if (this.isActivelyViewed) {
            // The data pulse must exist first, or the WATCHING presence below is skipped because
            // the pulse still counts as actively disconnected.
            setupDataPulse();
            // announce that we are watching
            sendPresenceMessage(ParticipantPresenceStatus.WATCHING);
            // The presence status in selfStatus is already set by sendPresenceMessage; only the
            // watching flag is set here.
            selfStatus.setWatching(true);
        } else {
            // announce that we stopped watching
            sendPresenceMessage(ParticipantPresenceStatus.NOT_WATCHING);
            selfStatus.setWatching(false);
        }
    }

    /**
     * indicates whether we are currently sharing location
     *
     * @return true if we are currently sharing location.
     */
    public boolean areWeSharingLocation() {
        return this.sharingLocation.get();
    }

    /**
     * send location  sharing message. Caller will typically call this when new location
     * information is received.
     *
     * @param locationInfo current location information
     */
    public void sendLocationSharingMessage(LocationInfo locationInfo) {

        // even if not sharing location let the location data be used for distance watching by UI
        // at least as of now.
        publishEvent(PulseMessageType.LOCATION_UPDATE, ownerParticipant,
                getUpdatedSelfStatus(locationInfo));
        // DB write is done in above publishEvent calls

        if (checkOurSharingExpiry(locationInfo, 0)) {
            // we are not sharing location message; return.
            return;
        }

        // Reached only when sharing has not expired, so a false flag here means sharing was
        // stopped or never started.
        if (!areWeSharingLocation()) {
            // not sharing location and sharing has not expired; so return.
            return;
        }

        // ensure a dataPulse object exists for publishing the location data..
        if (dataPulse == null) {
            // Must run before the message is built, because createLocationSharingMessage throws
            // IllegalStateException when dataPulse is null.
            setupDataPulse();
        }

        // The message carries the sharing end in seconds so the receiver can tell when updates
        // should stop.
        PulseLocationDataMessage locMsg = createLocationSharingMessage(locationInfo);
        String msg = gson.toJson(locMsg);

        PulseMessage pulseMsg = new PulseMessage(msg);

        // Should we stash the location message if data pulse is not ready?
        // for the time being, yes so that the location update event does not get missed due
        // to pending locations shared getting overwritten.
        if (!isDataPulseReady()) {
            Logger.debug("Stashing location message as data pulse " + dataPulse + " not ready for "
                    + "Conversation: " + AbstractConversation.this);
            // There is only one pending slot, so a newer stashed message replaces an older one,
            // whether location, stop or presence.
            pendingDataMessage.set(pulseMsg);
        } else {
            dataPulse.publishData(pulseMsg);
        }
    }

    /**
     * indicates whether location sharing has expired and stops it if it has expired.
     *
     * @param graceTimeMillis grace time  time in msec to be exclued when determining expiry
     * @return true if location sharing has expired, false otherwise.
     */
    boolean checkOurSharingExpiry(LocationInfo locationInfo, long graceTimeMillis) {

        boolean sharingExpired = false;

        // An end time of zero or less means no expiry. Example: end 1000 ms with grace 500 ms
        // expires once the clock reaches 1500 ms.
        if ((activeSharingEndTimeMillis > 0)
                && (System.currentTimeMillis() >= activeSharingEndTimeMillis + graceTimeMillis)) {
            Logger.info("Active sharing end time reached, stopping location sharing");
            // This call may itself end in stopLocationSharing, which clears the end time and the
            // flag before returning here.
            notifyConversationManagerStopLocationSharing(locationInfo);
            // setting sharing location flag here. ConversationManagers implementation will
            // call stopLocationSharing to do the rest.
            sharingLocation.set(false);

            sharingExpired = true;
        }

        return sharingExpired;
    }


    /**
     * stops location sharing and updates status to publish to the other end.
     *
     * @param locationInfo the current location information to publish
     */
    public void stopLocationSharing(LocationInfo locationInfo) {
        // ensure a dataPulse object exists for publishing the location data..
        if (dataPulse == null) {
            // Needed before createStopLocationMessage, which throws when dataPulse is null.
            setupDataPulse();
        }


        PulseLocationDataMessage locMsg = createStopLocationMessage(locationInfo);
        String msg = gson.toJson(locMsg);

        PulseMessage pulseMsg = new PulseMessage(msg);
        Logger.debug("Sending location sharing stop message on dataPulse " + dataPulse);
        // Cleared before publishEvent so the status it saves and posts already shows sharing off
        // with no end time.
        sharingLocation.set(false);
        activeSharingEndTimeMillis = 0L;
        publishEvent(PulseMessageType.STOP_LOCATION_SHARING, ownerParticipant,
                getUpdatedSelfStatus(locationInfo));
        if (!isDataPulseReady()) {
            Logger.debug("Stashing sharing stop message as data pulse " + dataPulse + " not "
                    + "ready for Conversation: " + AbstractConversation.this);
            pendingDataMessage.set(pulseMsg);
        } else {
            dataPulse.publishData(pulseMsg);
            // Pulses are cleaned up only after a direct publish; a stashed stop keeps the pulses
            // alive until it is sent.
            cleanUpUnusedPulses();
        }
    }

    /**
     * returns whether other end (peer/group) is watching our location
     * Here we query if any control pulse has reported as being watched.
     *
     * @return true if other end is watching location.
     */
    public boolean isOtherEndWatching() {
        // Answers from the control pulses through the subclass, not from the otherEndWatching
        // field.
        return isAnyOtherEndWatching();
    }

    /**
     * tells whether we have lost connections to server (or broker) on at least one pulse.
     *
     * @return true if connection to at least one pulse is lost.
     */
    public boolean hasLostServerConnection() {
        // check if data pulse has lost server connection while we are
        // still using it to send/receive data
        boolean lostConnection = !dataPulseActivelyDisconnected.get() && !dataPulseConnectedToServer.get();

        // Actively disconnected never counts as lost, so a pulse torn down on purpose or never set
        // up reports no loss.
        return lostConnection;
    }

    /**
     * get database id.
     *
     * @return database id
     */
    public long getDatabaseId() {
        return this.databaseId;
    }

    /**
     * set database id.
     *
     * @param id database id
     */
    public void setDatabaseId(long id) {
        this.databaseId = id;
    }

    /**
     * get conversation owner participant
     *
     * @return conversation owner
     */
    public Participant getOwnerParticipant() {
        return this.ownerParticipant;
    }

    /**
     * checks if any control pulse has reported other end as watching this conversation
     *
     * @return true if other end is watching us
     */
    abstract boolean isAnyOtherEndWatching();

    /**
     * Sends presence message with the given status.
     *
     * @param pStatus current status of the participant
     */
    void sendPresenceMessage(ParticipantPresenceStatus pStatus) {
        selfStatus.setPresenceStatus(pStatus);
        // The local event is posted before the disconnect check, so the UI sees every status
        // change even when nothing is sent.
        publishEvent(new PresenceChangeEvent(this, this.ownerParticipant,
                pStatus == ParticipantPresenceStatus.WATCHING, pStatus));
        // While actively disconnected no presence goes out, because no data pulse is meant to be
        // connected.
        if (dataPulseActivelyDisconnected.get()) {
            Logger.debug("Actively disconnected on Conversation: " + AbstractConversation.this
                    + " Not sending presence message for status " + pStatus);
            return;
        }
        PulsePresenceMessage pPrMsg = new PulsePresenceMessage();
        pPrMsg.setStatus(pStatus);
        pPrMsg.setTimeStamp(System.currentTimeMillis());
        pPrMsg.setInfo(pStatus.name());

        String msg = gson.toJson(pPrMsg);
        PulseMessage pulseMsg = new PulseMessage(msg);

        if (!isDataPulseReady()) {
            // stash the message; it is published once the data pulse reports connection complete.
            Logger.error("Stashing presence message for status " + pStatus + " as data pulse " +
                    "is not readyfor Conversation: " + AbstractConversation.this);
            // Shares the single pending slot with location messages, so it can replace a stashed
            // location or stop message.
            pendingDataMessage.set(pulseMsg);
        } else {
            // Presence uses publishPresence, while the pending resend in onConnectionComplete uses
            // publish for every message type.
            dataPulse.publishPresence(pulseMsg);
        }
    }

    /**
     * invoked when the datapulse has reported back connection complete that means it is up and
     * running so it is ready to publish messages.
     */
    void onConnectionComplete() {
        // Note: of all the things the order of these statements is important
        PulseMessage pulseMsg = pendingDataMessage.get();
        // The pending message is sent before WAKEUP, and WAKEUP itself is not stashed because
        // isDataPulseReady is now true.
        if (dataPulse != null && pulseMsg != null) {
            Logger.info("Publishing pending data message: " + pulseMsg);
            dataPulse.publish(pulseMsg);
            // Cleared only if still the one published; a message stashed during publish stays.
            pendingDataMessage.compareAndSet(pulseMsg, null);
        }
        sendPresenceMessage(ParticipantPresenceStatus.WAKEUP);
    }

    /**
     * used to publish Pulse Events
     *
     * @param messageType   type of the message (event) to publish
     * @param participant   participnat associated with the event
     * @param conversStatus updated conversation status.
     */
    void publishEvent(PulseMessageType messageType, Participant participant,
                      ParticipantConversationStatus conversStatus) {

        // Other message types fall through without any event or DB write.
        switch (messageType) {
            case START_LOCATION_SHARING:
                EventBus.getDefault().post(new LocationSharingEvent(
                        LocationSharingEvent.Type.LOCATION_SHARING_START,
                        AbstractConversation.this,
                        participant,
                        conversStatus));
                this.saveToDB();
                break;
            case LOCATION_UPDATE:
                // Update events go only to a conversation the UI is viewing, but the DB save below
                // runs either way.
                if (isActivelyViewed) {
                    EventBus.getDefault().post(new LocationUpdateEvent(
                            AbstractConversation.this, participant, conversStatus));
                }
                long currentTime = System.currentTimeMillis();
                // Example: a last save at 10000 ms and now at 39999 ms gives 29 s, so no save; at
                // 40000 ms it gives 30 s and saves. Since the first value is 0, the first update
                // always saves.
                if ((currentTime - lastLocationUpdateSaveToDb) / 1000 >=
                        LOCATION_UPDATE_SAVE_TO_DB_FREQUENCY_SECONDS) {
                    saveToDB();
                    // just updating timestamp here and not event which may not be posted for views
                    // which are not actively viewed.
                    lastLocationUpdateSaveToDb = currentTime;
                }
                break;
            case STOP_LOCATION_SHARING:
                EventBus.getDefault().post(new LocationSharingEvent(
                        LocationSharingEvent.Type.LOCATION_SHARING_STOP,
                        AbstractConversation.this,
                        participant,
                        conversStatus));
                this.saveToDB();
                break;
        }
    }

    /**
     * post arbitrary event without much processing of the conversation object.
     *
     * @param object object to be posted as event
     */
    void publishEvent(Object object) {
        EventBus.getDefault().post(object);
    }

    /**
     * get pulse name of this conversation.
     *
     * @return pulse name of this conversation.
     */
    String getPulseName() {
        return this.pulseName;
    }

    /**
     * update location sharing status in conversation.
     *
     * @param status Set the status to this boolean
     */
    void setSharingLocation(boolean status) {
        sharingLocation.set(status);
    }

    /**
     * handles incoming presence messages with the timestamp check.
     * checks if the message is of presence type and handles it accordingly.
     *
     * @param topicName pulse name on which the message was received.
     * @param message   presence message in JSON format.
     * @return true if message is successfully processed or presence message have already been
     * processed, false is it is not presence message OR is an error message with valid timestamp
     */
    abstract boolean handleIncomingPresenceMessage(String topicName, PulsePresenceMessage message);

    /**
     * Caller will typically call this when new location information is received.
     *
     * @param topicName pulse name on which the message was received.
     * @param message   location data message in JSON format
     * @return true if message is successfully handled or location data message have already been
     * handled, false if it is not location data message OR is an error message with valid timestamp
     */
    abstract boolean handleIncomingLocationDataMessage(String topicName, PulseMessage message);

    /**
     * invoked once a pending control message has been published on the given pulse.
     *
     * @param pulse pulse on which the pending control message was sent.
     */
    abstract void pendingControlMessageSent(Pulse pulse);

    /**
     * Subclasses must define identity, because conversations are compared and hashed by their own
     * keys.
     */
    @Override
    public abstract boolean equals(Object other);

    @Override
    public abstract int hashCode();

    /**
     * sets up the location sharing end time for our side.
     *
     * @param val in epoch millis. A value <=0 means sharing end time removed
     */
    public void setActiveSharingEndTimeMillis(long val) {
        activeSharingEndTimeMillis = val;
    }

    /**
     * get location sharing end time in epoch milliseconds
     *
     * @return active sharing end time.
     */
    public long getActiveSharingEndTimeMillis() {
        return activeSharingEndTimeMillis;
    }

    /**
     * asks the conversation manager to stop location sharing.
     *
     * @param locationInfo last location information.
     */
    void notifyConversationManagerStopLocationSharing(LocationInfo locationInfo) {
        // May return null before the manager is initialized.
        ConversationManager manager = ConversationManager.getInitializedInstance();
        if (manager == null) {
            Logger.error("ConversationManager is null while trying to stop location sharing");
            // TODO: this may be added to a retry queue later.
            this.stopLocationSharing(locationInfo);
        } else {
            manager.stopLocationSharingInConversation(AbstractConversation.this);
        }
    }

    /**
     * removes all unosed pulses which are alive but not required.
     */
    abstract void cleanUpUnusedPulses();

    /**
     * checks if we are actively sharing location and should keep the required pulses open.
     */
    abstract void disconnectPulses();

    /**
     * marks this object as deleted.
     */
    public void markAsDeleted() {
        isDeleted.set(true);
    }

    /**
     * is this convesration object makred as deleted.
     *
     * @return true if this instance is marked as deleted, false otherwise.
     */
    public boolean isMarkedDeleted() {
        return isDeleted.get();
    }

    /**
     * setup data pulse which will be used for sending location sharing information. This method
     * can be called multiple times without harm and may be called by UI methods.
     */
    synchronized void setupDataPulse() {
        // The synchronization and the null check keep repeated calls from creating a second pulse
        // or a second callback.
        if (dataPulse == null) {
            dataPulse = PulseManager.getInitializedInstance()
                    .getDataPulse(pulseName, new ConversationPulseCallBack());
            // From here hasLostServerConnection reports a loss until the first connectionComplete
            // arrives.
            dataPulseActivelyDisconnected.set(false); // clear actively disconnected flag.
        }
    }

    /**
     * checks whether the data pulse exists and has connected to the server at least once.
     */
    synchronized boolean isDataPulseReady() {
        // Needs a connection at least once, not a current one, so a pulse that later loses its
        // connection still publishes directly.
        return ((dataPulse != null) && dataPulseConnectedAtleastOnce.get());
    }

    /**
     * disconnects and clears data pulse. New pulse will be created next time setupDataPulse is
     * requested.
     */
    synchronized void cleanupDataPulse() {
        if (dataPulse != null) {
            // Sent before the flags change; while still connected, SLEEPING goes out directly
            // instead of being stashed.
            sendPresenceMessage(ParticipantPresenceStatus.SLEEPING);
            // this is a little rude and also ensures that no further callbacks arrive for cleaned
            // up data pulse.
            dataPulse.disconnect();
            // Set only after disconnect so the lost-connection check does not flag this shutdown.
            dataPulseActivelyDisconnected.set(true);
            // the next pulse stashes its messages until it has connected itself.
            dataPulseConnectedToServer.set(false);
            dataPulseConnectedAtleastOnce.set(false);
            dataPulse = null;
        }
    }

    /**
     * Mutates and returns the shared selfStatus object, so earlier events hold a reference that
     * later calls overwrite.
     */
    ParticipantConversationStatus getUpdatedSelfStatus(LocationInfo locationInfo) {

        selfStatus.setSharingLocation(areWeSharingLocation());
        selfStatus.setLocationInfo(locationInfo);
        selfStatus.setSharingEndTimeStamp(getActiveSharingEndTimeMillis());
        selfStatus.setPhoneNumber(ownerParticipant.getPhoneNumber());

        return selfStatus;
    }

    ParticipantConversationStatus getSelfStatus() {
        return this.selfStatus;
    }

    /**
     * create Start location sharing message for sending to participants.
     *
     * @param locationInfo last location information.
     * @return the Message object to be set on the data pulse.
     */
    PulseLocationDataMessage createInitControlMessage(LocationInfo locationInfo) {

        // setCommonInfoInLocationMessage reads dataPulse.getName(), so every builder checks for a
        // pulse first.
        if (dataPulse == null) {
            throw new IllegalStateException("Cannot send control message without having created a data pulse");
        }


        PulseLocationDataMessage ctrlMsg = new PulseLocationDataMessage();
        ctrlMsg.setMessageType(PulseMessageType.INITIATE_CONVERSATION.toString());
        setCommonInfoInLocationMessage(ctrlMsg);
        // Only 1 to 1 conversations announce an intended end; group init messages leave it unset.
        if(conversationType == ConversationType.CONVERSATION_TYPE_1_TO_1) {
            // Example: an end of 1700000000500 ms is sent as 1700000000 s; an end of 0 is sent as
            // 0.
            ctrlMsg.setIntendedEndOfSharingSeconds(this.activeSharingEndTimeMillis / 1000);
        }

        setLocationInfoInLocationMessage(ctrlMsg, locationInfo);

        return ctrlMsg;
    }

    /**
     * create Start location sharing message for sending to participants.
     *
     * @param locationInfo last location information.
     * @return the Message object to be set on the data pulse.
     */
    PulseLocationDataMessage createStartLocationSharingMessage(LocationInfo locationInfo) {

        if (dataPulse == null) {
            throw new IllegalStateException("Cannot send start location message without having " +
                    "created a data pulse");
        }

        PulseLocationDataMessage cStartMsg = new PulseLocationDataMessage();
        cStartMsg.setMessageType(PulseMessageType.START_LOCATION_SHARING.toString());
        setCommonInfoInLocationMessage(cStartMsg);
        cStartMsg.setIntendedEndOfSharingSeconds(activeSharingEndTimeMillis / 1000);
        setLocationInfoInLocationMessage(cStartMsg, locationInfo);
        return cStartMsg;
    }

    /**
     * create Loation sharing message for sending to participants.
     *
     * @param locationInfo last location information.
     * @return the Message object to be set on the data pulse.
     */
    private PulseLocationDataMessage createLocationSharingMessage(LocationInfo locationInfo) {

        if (dataPulse == null) {
            throw new IllegalStateException("Cannot send start location message without having " +
                    "created a data pulse");
        }

        PulseLocationDataMessage cLocMsg = new PulseLocationDataMessage();
        cLocMsg.setMessageType(PulseMessageType.LOCATION_UPDATE.toString());
        setCommonInfoInLocationMessage(cLocMsg);
        setLocationInfoInLocationMessage(cLocMsg, locationInfo);
        // setting expiry is required for watch dog to work at other end.
        cLocMsg.setIntendedEndOfSharingSeconds(activeSharingEndTimeMillis / 1000);
        return cLocMsg;
    }

    /**
     * create Stop location sharing message for sending to participants.
     *
     * @param locationInfo last location information.
     * @return the Message object to be set on the data pulse.
     */
    private PulseLocationDataMessage createStopLocationMessage(LocationInfo locationInfo) {

        if (dataPulse == null) {
            throw new IllegalStateException("Cannot send start location message without having " +
                    "created a data pulse");
        }

        PulseLocationDataMessage cStop = new PulseLocationDataMessage();
        cStop.setMessageType(PulseMessageType.STOP_LOCATION_SHARING.toString());
        setCommonInfoInLocationMessage(cStop);
        setLocationInfoInLocationMessage(cStop, locationInfo);

        return cStop;
    }

    private void setCommonInfoInLocationMessage(PulseLocationDataMessage locMsg) {
        locMsg.setContactId(this.ownerParticipant.getId());
        locMsg.setPhoneNumber(this.ownerParticipant.getPhoneNumber());
        // Throws NullPointerException if dataPulse is null; callers check it first.
        locMsg.setDataPulseName(dataPulse.getName());
        locMsg.setConversationType(conversationType.getValue());

        // Ensuring timestamp is always in seconds
        locMsg.setTimeStamp(System.currentTimeMillis() / 1000);
    }

    private void setLocationInfoInLocationMessage(PulseLocationDataMessage locMsg,
                                                  LocationInfo locationInfo) {
        locMsg.setLat(locationInfo.getLatitude());
        locMsg.setLon(locationInfo.getLongitude());
        locMsg.setAlt(locationInfo.getAltitude());
        locMsg.setCourseOverGround(locationInfo.getCourseOverGround());
        locMsg.setVel(locationInfo.getVelocity());
        // A LocationInfo with a null trigger type would throw here.
        locMsg.setTriggerType(locationInfo.getTriggerType().getCode());
    }


    /**
     * checks if the message is a presence message and if yes passes it for presence handling.
     *
     * @param topicName pulse over which message was received.
     * @param message   message to be handled if presence message.
     * @return true if the message is a valid presence message and has been passed for handling,
     * false otherwise
     */
    private boolean checkAndHandlePresenceMessage(String topicName, PulseMessage message) {
        boolean result = false;
        // A null result means the payload is not a presence message, so the caller tries it as
        // location data.
        PulsePresenceMessage pPrMsg = PulsePresenceMessage.fromPulseMessage(message);
        if (pPrMsg != null) {
            ParticipantPresenceStatus pStatus = pPrMsg.getStatus();
            // Returns true whether or not the subclass handler succeeded, because the handler's
            // result is ignored.
            if (pStatus != null && pStatus != ParticipantPresenceStatus.INVALID) {
                handleIncomingPresenceMessage(topicName, pPrMsg);
                updateConversationManagerWatchStatus();
                result = true;
            }
        }

        return result;
    }

    /**
     * ask conversation manager to update conversation watch status.
     * This is useful with multiway conversations when we need to know how many times we are being
     * watched. Some events are currently are not generated like location updates which may be
     * required.
     */
    private void updateConversationManagerWatchStatus() {
        ConversationManager manager = ConversationManager.getInitializedInstance();
        if (manager == null) {
            Logger.error("ConversationManager is null while trying to update watched count");
        } else {
            manager.updateConversationWatchStatus();
        }
    }


    /**
     * save this conversation to database.
     */
    void saveToDB() {
        // Saves are skipped with only a log line when the DB manager is not initialized.
        PulseDbManager dbManager = PulseDbManager.getInitializedInstance();
        if (dbManager == null) {
            Logger.error("No db manager available to save conversation");
            return;
        }

        dbManager.saveConversation(this);
    }

    /**
     * pulse callback that sends a pending control message once the pulse is connected.
     */
    class PublishControlPulseCallBack implements PulseCallBack {
        private final PulseLogger Log = LogFactory.getLogger("ControlPulseCallBack");
        // TODO : discard old message if new message arrives and has not yet been sent. Also this
        // implementation will only send one pending message for each new pulse.
        private AtomicReference<PulseMessage> pendingControlMessage = new AtomicReference<>();
        /**
         * Stays null until setPendingControlMessage is called, so a pending message has to be set
         * through that method.
         */
        private AbstractConversation abstractConversation = null;

        /**
         * sets a control message which gets sent depending on status and registers a conversation
         * to be notified, if any
         *
         * @param message  message to be sent on active connection or when it becomes active.
         * @param instance conversation instance to be notified when the message is sent.
         */
        void setPendingControlMessage(PulseMessage message, AbstractConversation instance) {
            pendingControlMessage.set(message);
            abstractConversation = instance;
        }

        /**
         * send pending message on connection complete.
         *
         * @param aPulse pulse on which connectionComplete is called
         */
        @Override
        public void connectionComplete(Pulse aPulse) {
            Log.debug("Connection complete for pulse: " + aPulse);
            if ((pendingControlMessage.get() != null)) {

                Log.debug("sending pending control message on pulse " + aPulse);

                // If publish fails, the message stays pending and onReconnect retries it.
                if (aPulse.publish(pendingControlMessage.get())) {
                    // Only the first connection reports the sent message to the conversation;
                    // onReconnect does not.
                    abstractConversation.pendingControlMessageSent(aPulse);
                    pendingControlMessage.set(null);
                }
            }
        }

        /**
         * log the lost connection.
         *
         * @param aPulse Pulse for which connection has been lost.
         */
        @Override
        public void connectionLost(Pulse aPulse) {
            Log.debug("Connection lost for pulse: " + aPulse);
        }

        /**
         * send pending message on re-connect
         *
         * @param aPulse pulse for which we have been re-connected to server
         */
        @Override
        public void onReconnect(Pulse aPulse) {
            Log.debug("Re-connected on pulse: " + aPulse);
            if ((pendingControlMessage.get() != null)) {

                Log.debug("sending pending control message on pulse " + aPulse);
                if (aPulse.publish(pendingControlMessage.get())) {
                    pendingControlMessage.set(null);
                }
            }
        }

        /**
         * nothing to be done.
         *
         * @param aPulse    Pulse on which message arrived.
         * @param topicName pulse name on which the message was received.
         * @param aPulseMsg PulseMessage object
         */
        @Override
        public void messageArrived(Pulse aPulse, String topicName, PulseMessage aPulseMsg) {
        }
    }

    /**
     * pulse callback traps connection complete and connection lost status.
     */
    private class ConversationPulseCallBack implements PulseCallBack {

        /**
         * mark data pulse as connected to server and publish any pending message.
         *
         * @param aPulse Pulse for which connection is complete
         */
        @Override
        public void connectionComplete(Pulse aPulse) {
            Logger.debug("Connection complete for pulse: " + aPulse);
            dataPulseConnectedToServer.set(true);
            dataPulseConnectedAtleastOnce.set(true);
            // Both flags must be set first so the sends inside onConnectionComplete see the pulse
            // as ready.
            onConnectionComplete();
        }


        /**
         * mark conversation as having lost server connection
         *
         * @param aPulse Pulse for which connection has been lost.
         */
        @Override
        public void connectionLost(Pulse aPulse) {
            Logger.debug("Connection lost for pulse: " + aPulse);
            // dataPulseConnectedAtleastOnce stays true, so messages still go straight to the pulse
            // during the outage.
            dataPulseConnectedToServer.set(false);
        }

        /**
         * mark data pulse as connected to server again.
         *
         * @param aPulse Pulse on which reconnection has been complete.
         */
        @Override
        public void onReconnect(Pulse aPulse) {
            Logger.debug("Re-connected on pulse: " + aPulse);
            // The pending message is not flushed on reconnect; only connectionComplete does that.
            dataPulseConnectedToServer.set(true);
        }

        /**
         * check if the message is a presence message and if it is process as such.
         *
         * @param aPulse    Pulse on which message arrived.
         * @param topicName pulse name on which the message was received.
         * @param aPulseMsg PulseMessage object
         */
        @Override
        public void messageArrived(Pulse aPulse, String topicName, PulseMessage aPulseMsg) {
            Logger.verbose("Received data message on pulse: " + aPulse + ": " + aPulseMsg
                    .toString());

            // TODO fix ambigous return codes.
            if (!checkAndHandlePresenceMessage(topicName, aPulseMsg)) {
                // A message is tried as location data only when it is not a valid presence
                // message.
                if (!handleIncomingLocationDataMessage(topicName, aPulseMsg)) {
                    Logger.error("Unhandled message: " + aPulseMsg.toString());
                }
            }
        }
    }
}
