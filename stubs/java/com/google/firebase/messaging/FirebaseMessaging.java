// Stand-in for Firebase Cloud Messaging (not served): the members this project calls. Delivering a
// push is the push service's part; a run plays it by calling onMessageReceived.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Topic subscriptions of this install.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    /**
     * The real FirebaseMessaging has no such getter.
     */
    public Set<String> getTopics() {
        return topics;
    }
}
