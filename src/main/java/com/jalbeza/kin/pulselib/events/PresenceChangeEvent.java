package com.jalbeza.kin.pulselib.events;

import com.jalbeza.kin.pulselib.Conversation;
import com.jalbeza.kin.pulselib.Participant;
import com.jalbeza.kin.pulselib.ParticipantPresenceStatus;

/**
 * Represents a change in presence information for a conversation participant
 *
 */
public class PresenceChangeEvent {
    /**
     * All fields are final, so an event cannot be changed after it is posted.
     */
    private final Conversation conversation;
    private final Participant targetParticipant;
    /**
     * False means observation stopped, not that the participant went offline; the presence itself
     * is in presenceStatus.
     */
    private final boolean watching;
    private final ParticipantPresenceStatus presenceStatus;

    /**
     * Constructor
     *
     * @param aConversation the conversation in which the participant presence information changed
     * @param participant the participant whose presence information has changed
     * @param aWatching true the app has started observing presence change information for the
     *                  participant in the specified conversation; false the app has stopped
     *                  observing presence information for the participant in the specified conversation
     * @param aStatus presence information for the participant in the specified conversation.
     */
    public PresenceChangeEvent(Conversation aConversation,
                               Participant participant, boolean aWatching, ParticipantPresenceStatus aStatus) {
        // Nothing is validated; the status may reflect either the start or the end of watching,
        // depending on what the caller passed.
        this.conversation = aConversation;
        this.targetParticipant = participant;
        this.watching = aWatching;
        this.presenceStatus = aStatus;
    }

    /**
     * return true if the app has started watching the participant in the specified conversation;
     * false if the app has stopped watching the participant in the specified conversation.
     *
     * @return true if the app has started watching the participant in the specified conversation;
     * false if the app has stopped watching the participant in the specified conversation.
     */
    public boolean isWatching() {
        // Check this before reading the presence status, because a stop event marks the end of
        // observation rather than a new presence state.
        return watching;
    }

    /**
     * Get the participant whose presence information has changed.
     *
     * @return the participant whose presence information has changed.
     */
    public Participant getTargetParticipant() {
        return targetParticipant;
    }

    /**
     * Get the conversation in which the presence information has changed.
     *
     * @return the conversation in which the presence information has changed.
     */
    public Conversation getConversation() {
        return conversation;
    }

    /**
     * Get structure containing current presence information.
     *
     * @return structure containing current presence information.
     */
    public ParticipantPresenceStatus getPresenceStatus() {
        // The status is the object passed to the constructor, not a copy made when the event was
        // posted.
        return presenceStatus;
    }
}
