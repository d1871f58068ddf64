/*
 * Pairs a group conversation with its updated GroupInfo; both are set only by the constructor,
 * stored as given without null checks, and read back through two getters.
 */
package com.jalbeza.kin.pulselib.events;

import com.jalbeza.kin.pulselib.Conversation;
import com.jalbeza.kin.pulselib.GroupInfo;

/**
 * Published when {@link GroupInfo} for a group conversation is updated.
 */
public class GroupInfoUpdatedEvent {
    private Conversation groupConversation;
    private GroupInfo groupInfo;

    public GroupInfoUpdatedEvent(Conversation conversation, GroupInfo info) {
        this.groupConversation = conversation;
        this.groupInfo = info;
    }

    public Conversation getGroupConversation() {
        return groupConversation;
    }

    public GroupInfo getGroupInfo() { return groupInfo; }
}
