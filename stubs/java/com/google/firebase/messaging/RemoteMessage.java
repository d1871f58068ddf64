// Stand-in for Firebase Cloud Messaging (not served): the members this project calls. Delivering a
// push is the push service's part; a run plays it by calling onMessageReceived.
package com.google.firebase.messaging;

import java.util.Map;

/**
 * A push as delivered: who sent it and its data.
 */
public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
