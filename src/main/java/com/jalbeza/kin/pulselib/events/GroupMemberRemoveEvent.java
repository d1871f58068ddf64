package com.jalbeza.kin.pulselib.events;

import com.jalbeza.kin.pulselib.Conversation;
import com.jalbeza.kin.pulselib.Participant;

/**
 * Published whenever a existing participant has been removed from a group conversation.
 */
public class GroupMemberRemoveEvent {
    /**
     * Immutable, so all subscribers of one post see the same conversation and participant.
     */
    private final Conversation groupConversation;
    private final Participant removedParticipant;

    /**
     * @param conversation - the group conversation the participant has been removed from.
     * @param deletedMember - the participant that has been removed.
     */
    public GroupMemberRemoveEvent(Conversation conversation, Participant deletedMember) {
        this.groupConversation = conversation;
        this.removedParticipant = deletedMember;
    }

    /**
     * @return the group conversation the participant has been removed from.
     */
    public Conversation getConversation() {
        return groupConversation;
    }

    /**
     * @return the group member that has been removed.
     */
    public Participant getRemovedParticipant() {
        return removedParticipant;
    }
}
