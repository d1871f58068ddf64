package com.jalbeza.kin.pulselib;

import android.support.annotation.NonNull;

import java.util.Map;

/**
 * A location sharing conversation
 */
public interface Conversation {

    /**
     * Get map of participant phone numbers to participant status in this conversation
     *
     * @return Map of Participant phone numbers to updated ParticipantConversationStatus.
     */
    @NonNull
    public abstract Map<String, ParticipantConversationStatus> getParticipantStatusMap();

    /**
     * The rest of the interface describes what join has to do.
     */
    public abstract void join();

    /**
     * asynchronously marks this conversation to be deleted, unsubscribes the pulses, asks conversation
     * manager to delete this from active list and then sends the stop sharing messages and
     * then ends the conversation. The call is asynchronous so that returns immediately and
     * the UI thread is not blocked by it.
     */
    public abstract void terminate();

    /**
     * Clean up any data or information that we can be done on a periodic basis.  For example, if the
     * conversation has been dormant for too long and there is no contract in progress, then we can
     * purge data to save storage space.
     */
    public abstract void cleanUpIfRequired();


    /**
     * indicates whether we are currently sharing location
     *
     * @return true if we are currently sharing location.
     */
    public abstract boolean areWeSharingLocation();

    /**
     * returns whether other end (peer/group) is watching our location
     *
     * @return true if other end is watching location.
     */
    public abstract boolean isOtherEndWatching();

    /**
     * tells whether we have lost connections to server (or broker) on at least one pulse.
     *
     * @return true if connection to at least one pulse is lost.
     */
    public abstract boolean hasLostServerConnection();


    /* Send (Caller transmit) methods */

    /**
     * must be called based on view activity of the conversation
     *
     * @param isActive True if conversation is being viewed by user.
     */
    public abstract void setIsActivelyViewed(boolean isActive);

    /**
     * send location  sharing message. Caller will typically call this when new location
     * information is received.
     *
     * @param locationInfo current location information
     */
    public abstract void sendLocationSharingMessage(LocationInfo locationInfo);

    /**
     * start location sharing.
     *
     * @param locationInfo   initial location information
     * @param sharingEndTime start sharing until for this milliseconds since epoch.
     */
    public abstract void startLocationSharing(LocationInfo locationInfo, long sharingEndTime);

    /**
     * stops location sharing on the our side.
     *
     * @param locationInfo the current location information to publish
     */
    public abstract void stopLocationSharing(LocationInfo locationInfo);

    /**
     * Get the type of this Conversation
     *
     * @return Type of this Conversation
     */
    public abstract ConversationType getConversationType();
}
