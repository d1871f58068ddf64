package com.jalbeza.kin.pulselib.events;

import com.jalbeza.kin.pulselib.Conversation;
import com.jalbeza.kin.pulselib.Participant;

/**
 * Published whenever a new participant has been added to a group conversation.
 *
 */
public class GroupMemberAddEvent {
    /**
     * Immutable, so one instance can be passed to several EventBus subscribers.
     */
    private final Conversation groupConversation;
    private final Participant addedParticipant;

    /**
     * @param conversation - the group conversation the new participant has been added to.
     * @param newMember - the participant that has been added.
     */
    public GroupMemberAddEvent(Conversation conversation, Participant newMember) {
        this.groupConversation = conversation;
        this.addedParticipant = newMember;
    }

    /**
     * @return the group conversation the new participant has been added to.
     */
    public Conversation getConversation() {
        return groupConversation;
    }

    /**
     * @return the new group member.
     */
    public Participant getAddedParticipant() {
        return addedParticipant;
    }
}
