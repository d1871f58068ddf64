package com.jalbeza.kin.pulselib.events;

import com.jalbeza.kin.pulselib.Conversation;
import com.jalbeza.kin.pulselib.Participant;
import com.jalbeza.kin.pulselib.ParticipantConversationStatus;

/**
 * Published whenever location information for a participant in a conversation is updated.
 *
 */
public class LocationUpdateEvent {
    /**
     * All three references are stored as passed and exposed through getters only.
     */
    private Conversation conversation;
    private Participant participant;
    private ParticipantConversationStatus status;

    /**
     * @param conversation the conversation in which the location update was received
     * @param participant the target participant
     * @param status latest participant and conversation status
     */
    public LocationUpdateEvent(Conversation conversation, Participant participant, ParticipantConversationStatus status) {
        // No validation is done; null arguments are kept and returned as null.
        this.conversation = conversation;
        this.participant = participant;
        this.status = status;
    }

    /**
     * Return the conversation in which the location update has occurred
     *
     * @return the conversation in which the location update was received
     */
    public Conversation getConversation() {
        return conversation;
    }

    /**
     * Return the participant
     *
     * @return the participant
     */
    public Participant getParticipant() {
        return participant;
    }

    /**
     * Return status information about the participant
     *
     * @return status information about the participant
     */
    public ParticipantConversationStatus getStatus() {
        // Holds the status handed to the constructor, which may change later if the caller keeps
        // modifying that object.
        return status;
    }
}
