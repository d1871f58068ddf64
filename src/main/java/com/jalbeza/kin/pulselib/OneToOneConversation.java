package com.jalbeza.kin.pulselib;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.jalbeza.kin.pulselib.events.PresenceChangeEvent;
import com.jalbeza.kin.pulselib.internal.location.LocationManager;
import com.jalbeza.kin.pulselib.internal.pulse.PublisherControlPulse;
import com.jalbeza.kin.pulselib.internal.pulse.Pulse;
import com.jalbeza.kin.pulselib.internal.pulse.PulseLocationDataMessage;
import com.jalbeza.kin.pulselib.internal.pulse.PulseMessage;
import com.jalbeza.kin.pulselib.internal.pulse.PulseMessageType;
import com.jalbeza.kin.pulselib.internal.pulse.PulsePresenceMessage;
import com.jalbeza.kin.pulselib.internal.util.LogFactory;
import com.jalbeza.kin.pulselib.internal.util.PulseLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * One-to-one conversation with a single target. The data pulse is kept while either side shares
 * location. The control pulse is opened only to deliver a control message and is disconnected once
 * that message goes out.
 */
public class OneToOneConversation extends AbstractConversation implements Conversation {
    private static final transient PulseLogger Log = LogFactory.getLogger(OneToOneConversation.class.getSimpleName());

    private Participant targetParticipant;
    /**
     * Milliseconds on the local clock. 0 means no known end, and isOtherEndSharingLocation never
     * expires sharing in that state.
     */
    private long otherEndSharingEndTimeMillis = 0;
    private AtomicBoolean otherEndSharing = new AtomicBoolean(false);
    private ParticipantConversationStatus targetStatus = new ParticipantConversationStatus(); // updated on pulse

    @Nullable private transient PublisherControlPulse controlPulse;
    // the callback registered with controlPulse, which sends its pending message.
    private transient PublishControlPulseCallBack controlPulseCallBack;

    OneToOneConversation(Participant ownerParticipant, Participant targetParticipant, String
            pulseName) {
        super(ownerParticipant, pulseName, ConversationType.CONVERSATION_TYPE_1_TO_1);
        this.targetParticipant = targetParticipant;


        targetStatus.setPhoneNumber(targetParticipant.getPhoneNumber());
    }

    @Override
    public void postDBLoadRefresh() {
        super.postDBLoadRefresh();
    }

    @Override
    public void refreshPulseConnections() {
        if (areWeSharingLocation() || isOtherEndSharingLocation()) {
            setupDataPulse();
        }
    }

    @Override
    @NonNull
    public Map<String, ParticipantConversationStatus> getParticipantStatusMap() {
        // This call may expire the other end's sharing and publish a STOP event. It must run
        // before otherEndSharing is read below, or a stale true would be reported.
        isOtherEndSharingLocation(); // use this method for its side effects.
        checkOurSharingExpiry(getSelfStatus().getLocationInfo(), 0);

        targetStatus.setSharingLocation(otherEndSharing.get());
        Map<String, ParticipantConversationStatus> statusMap = new HashMap<>();
        statusMap.put(ownerParticipant.getId(), getUpdatedSelfStatus(LocationManager.getInstance()
                                                                             .getCurrentLocationInfo()));

        statusMap.put(targetParticipant.getId(), targetStatus);
        return statusMap;
    }
    @Override
    public void startLocationSharing(LocationInfo locationInfo, long durationSeconds) {
        // Repeat calls while sharing are no-ops, so the duration is not extended.
        if (areWeSharingLocation()) {
            return;
        }
        // connect to the other end's data pulse, if one doesn't exist
        // FIXME: this setup can be done a bit earlier, at startup in the app, instead of when we want to start sharing.
        setupDataPulse();
        // For example, 900 s gives now + 900000 ms.
        setActiveSharingEndTimeMillis(System.currentTimeMillis() + durationSeconds * 1000);

        PulseLocationDataMessage ctrlMessage = createInitControlMessage(locationInfo);
        final String jsonCtrlMessage = new Gson().toJson(ctrlMessage);
        Log.debug("Sending control message to " + targetParticipant + "msg: " +
                          jsonCtrlMessage);
        sendControlMessage(new PulseMessage(jsonCtrlMessage));

        // The flag is set even when the control message failed and was only cached for a later
        // send.
        setSharingLocation(true);
        // Start sharing event on the target contact should be published only
        // when the other end publishes its control message (to start the sharing on its end)
        publishEvent(PulseMessageType.START_LOCATION_SHARING, ownerParticipant,
                     getUpdatedSelfStatus(locationInfo));
    }

    @Override
    public void join() {
        // prerequisite - publisher interface must already have been set up.
        //FIXME: we should postpone this till we know the other end is live.
        setupDataPulse();
        // Sets sharing with no end time, so it never expires until a STOP arrives.
        otherEndSharing.set(true); // we know this for sure since the only way this will be called is when the other end's
        // start location sharing sends a control message.
    }

    @Override
    public void terminate() {
        cleanUpUnusedPulses();
    }

    @Override
    public void cleanUpIfRequired() {
        checkOurSharingExpiry(getSelfStatus().getLocationInfo(), 5000L);
        if (!areWeSharingLocation() && !isOtherEndSharingLocation()) {
            cleanUpUnusedPulses();
        }
    }

    @Override
    boolean handleIncomingLocationDataMessage(String pulseName, PulseMessage data) {
        boolean status = false;
        final PulseLocationDataMessage locationDataMessage = PulseLocationDataMessage.fromPulseMessage(
                data);
        if (locationDataMessage == null) {
            Log.error("Invalid data message: " + data);
            return status;
        }
        final PulseMessageType pulseMessageType = locationDataMessage.getPulseMessageType();
        if (pulseMessageType == null) {
            Log.error("Invalid data type in message: " + data);
        } else {
            // Updates while the other end is not sharing are acknowledged but dropped, with no
            // event.
            if (pulseMessageType == PulseMessageType.LOCATION_UPDATE &&
                    !isOtherEndSharingLocation()) {
                status = true; // ack this message so that pulse server doesn't re-deliver
                // do not process location update messages when we are not sharing, this is to avoid showing cached duplicate location shares.
                return status;
            }
            // State is cleared only if the other end was sharing, but the STOP event below is
            // published either way.
            if (pulseMessageType == PulseMessageType.STOP_LOCATION_SHARING &&
                    isOtherEndSharingLocation()) {
                otherEndSharing.set(false);
                otherEndSharingEndTimeMillis = 0;
                // Runs after the flag is cleared so the data pulse can be dropped when we aren't
                // sharing either.
                cleanUpUnusedPulses();
            }

            publishEvent(pulseMessageType, targetParticipant,
                         getUpdatedTargetStatus(locationDataMessage.getLocationInfo(),
                                                locationDataMessage.getTimeStamp()));
            status = true;
        }
        return status;
    }

    @Override
    boolean handleIncomingPresenceMessage(String topicName, PulsePresenceMessage presenceMessage) {
        final boolean isParticipantWatching = presenceMessage.getStatus() ==
                ParticipantPresenceStatus.WATCHING;
        targetStatus.setWatching(isParticipantWatching);
        targetStatus.setPresenceStatus(presenceMessage.getStatus());
        publishEvent(new PresenceChangeEvent(this, targetParticipant,
                                             isParticipantWatching, presenceMessage.getStatus()));
        return true;
    }

    @Override
    public boolean isAnyOtherEndWatching() {
        return targetStatus.getPresenceStatus() == ParticipantPresenceStatus.WATCHING;
    }

    void handleStartLocationSharing(final PulseLocationDataMessage controlMessage) {
        // The below done for situation when a stale control message is being delivered.
        // FIXME: this stale handling of control messages is needed only for cached 1-1 messages.
        long timeStamp = System.currentTimeMillis()/1000;
        long intendedSharingEnd = controlMessage.getIntendedEndOfSharingSeconds();
        // Message times are epoch seconds. A start whose intended end has already passed is
        // ignored, and no event is published.
        if (intendedSharingEnd < timeStamp) {
            Log.debug("Ignoring stale location start message on: " + this);
            return;
        }
        // The duration comes from the sender's own two timestamps and is then re-based on the
        // local clock. For example, timestamp 1000 and intended end 1900 give 900 s, so the end is
        // now + 900000 ms.
        final long secondsTillEndOfSharing = controlMessage.getIntendedEndOfSharingSeconds() -
                controlMessage.getTimeStamp();
        //FIXME: if the device/pulseserver clock set is in the past, sharing end time will be current + duration in the past?, in this case we wouldn't consider the sharing to be active!.
        otherEndSharingEndTimeMillis = System.currentTimeMillis() + secondsTillEndOfSharing * 1000;
        otherEndSharing.set(true);
        publishEvent(PulseMessageType.START_LOCATION_SHARING, targetParticipant,
                     getUpdatedTargetStatus(controlMessage.getLocationInfo(),
                                            controlMessage.getTimeStamp()));
    }

    private ParticipantConversationStatus getUpdatedTargetStatus(LocationInfo locationInfo,
                                                                 long lastSeenTimeStamp) {
        targetStatus.setSharingLocation(otherEndSharing.get());
        targetStatus.setSharingEndTimeStamp(otherEndSharingEndTimeMillis);
        targetStatus.setLocationInfo(locationInfo);
        // Incoming timestamps are seconds, but the status stores milliseconds.
        targetStatus.setLastSeenTimeStamp(lastSeenTimeStamp * 1000);
        targetStatus.setPhoneNumber(targetParticipant.getPhoneNumber());
        return targetStatus;
    }


    private boolean isOtherEndSharingLocation() {
        // check if the other end sharing end time has elapsed, if so, unset the other end sharing status.
        boolean sharing = otherEndSharing.get();

        if (sharing && (otherEndSharingEndTimeMillis > 0)) {
            // check time
            if (System.currentTimeMillis() >= otherEndSharingEndTimeMillis + 5000L) {
                Log.debug("Other end's sharing end time has been reached");
                otherEndSharing.set(false);
                publishEvent(PulseMessageType.STOP_LOCATION_SHARING, targetParticipant,
                             getUpdatedTargetStatus(targetStatus.getLocationInfo(),
                                                    System.currentTimeMillis()/1000));
                sharing = false;
            }
        }
        return sharing;
    }


    private boolean sendControlMessage(PulseMessage ctrlMsg) {
        // The control pulse is created lazily, even when ctrlMsg turns out to be null.
        if (controlPulse == null) {
            controlPulseCallBack = new PublishControlPulseCallBack();
            controlPulse = PulseManager.getInitializedInstance()
                    .getControlPulse(targetParticipant, controlPulseCallBack);
        }
        if (ctrlMsg == null) {
            return false;
        }
        // On failure the pulse stays connected, and the callback keeps the message for a retry. On
        // success the pulse is disconnected at once.
        boolean success = controlPulse.publish(ctrlMsg);
        if (!success) {
            // set pending control message in callback only if we were unable to send it.
            Log.debug("Publishing control message failed, caching...");
            controlPulseCallBack.setPendingControlMessage(ctrlMsg, this);
        } else {
            cleanUpControlPulse();// disconnect control pulse
        }

        return success;


    }

    @Override
    void pendingControlMessageSent(final Pulse controlPulse) {
        // Only the current control pulse is torn down. A notice from an older pulse leaves a newer
        // one alone.
        if (controlPulse == this.controlPulse) {
            cleanUpControlPulse();// disconnect control pulse
        }
    }

    //FIXME: need a method which  cleans up all the cached and dependent
    // data on entities once.
    @Override
    void cleanUpUnusedPulses() {
        // The data pulse is kept while either side still shares, but the control pulse is always
        // disconnected.
        if (!areWeSharingLocation() && !isOtherEndSharingLocation()) {
            cleanupDataPulse();
        }
        cleanUpControlPulse();
    }

    @Override
    void disconnectPulses() {
        // Unlike cleanUpUnusedPulses, this drops both pulses regardless of sharing state.
        cleanupDataPulse();
        cleanUpControlPulse();
    }

    private void cleanUpControlPulse() {
        if (controlPulse != null) {
            controlPulse.disconnect();
            controlPulse = null;
        }
    }

    @Override
    public String toString() {
        return "Conversation with contact ID " + targetParticipant.toString();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        OneToOneConversation that = (OneToOneConversation) o;

        // Equality uses the pulse name only, and hashCode must use the same field.
        return new EqualsBuilder().append(getPulseName(), that.getPulseName())
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(getPulseName())
                .toHashCode();
    }

}
