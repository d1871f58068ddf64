/*
 * Holds a Conversation alongside a name string, with plain getters and setters that accept any
 * value, null included.
 */
package com.lorvevio.kinfamily.dao;

import com.jalbeza.kin.pulselib.Conversation;

public class ConversationDao {
    private String name;
    private Conversation mConversation;

    public ConversationDao() {
    }

    public Conversation getmConversation() {
        return mConversation;
    }

    public void setmConversation(Conversation mConversation) {
        this.mConversation = mConversation;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
