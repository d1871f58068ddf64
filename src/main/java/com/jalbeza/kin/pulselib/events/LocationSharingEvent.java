package com.jalbeza.kin.pulselib.events;

import com.jalbeza.kin.pulselib.Conversation;
import com.jalbeza.kin.pulselib.Participant;
import com.jalbeza.kin.pulselib.ParticipantConversationStatus;

/**
 * Published whenever a participant has started or stopped sharing location in a conversation.
 *
 */
public class LocationSharingEvent {
    /**
     * The type says whether this is a start or a stop; the same class carries both so one
     * subscriber can track sharing state.
     */
    private Type type;
    private Participant participant;
    private Conversation conversation;
    private ParticipantConversationStatus status;

    /**
     * Exactly two states; a subscriber can treat anything that is not START as STOP.
     */
    public enum Type {LOCATION_SHARING_START, LOCATION_SHARING_STOP};

    /**
     * @param type - the event type.
     * @param conversation - the conversation in which the participant's location is being shared
     * @param participant - the participant who has started or stopped sharing location.
     * @param status - latest participant status information.
     */
    public LocationSharingEvent(Type type, Conversation conversation, Participant participant,
                                ParticipantConversationStatus status) {
        // Values are stored as given, with no null checks.
        this.type = type;
        this.participant = participant;
        this.conversation = conversation;
        this.status = status;
    }

    public Type getType() {
        return type;
    }

    /**
     * @return the participant who has started or stopped sharing location.
     */
    public Participant getParticipant() {
        return participant;
    }

    /**
     * @return the conversation in which the participant's location is being shared.
     */
    public Conversation getConversation() {
        return conversation;
    }

    /**
     * @return status information for the participant as of the start/stop event.
     */
    public ParticipantConversationStatus getStatus() {
        // This is a snapshot taken when the event was built, not a live view.
        return status;
    }
}
