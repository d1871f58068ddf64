/*
 * Wraps one newly arrived Conversation, fixed at construction and exposed through a single getter;
 * a null argument is stored unchecked.
 */
package com.jalbeza.kin.pulselib.events;

import com.jalbeza.kin.pulselib.Conversation;

/**
 * Published when a new incoming conversation arrives.
 *
 */
public class NewIncomingConversationEvent {
    private final Conversation conversation;
    public NewIncomingConversationEvent(Conversation newConversation){
        this.conversation = newConversation;
    }
    public Conversation getConversation(){
        return conversation;
    }
}
