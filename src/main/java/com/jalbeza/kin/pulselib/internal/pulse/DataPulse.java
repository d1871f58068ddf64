package com.jalbeza.kin.pulselib.internal.pulse;

import com.jalbeza.kin.pulselib.Participant;
import com.jalbeza.kin.pulselib.internal.adapters.PulseClientMessageListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The pulse of one conversation, shared by all its participants. Each participant publishes data
 * on "pulse/&lt;name&gt;/&lt;id&gt;/data" and presence on ".../&lt;id&gt;/presence"; group info
 * goes under "pulse/&lt;name&gt;/info/".
 */
public class DataPulse extends AbstractPulse {
    /**
     * At-least-once delivery, used both for publishing and for the subscription.
     */
    private static final int QOS_1 = 1;

    private final Participant owner;
    /** Info we published, by topic and text, until it comes back from the server. */
    private final Set<String> ownInfo = Collections.synchronizedSet(new HashSet<String>());

    DataPulse(Participant owner, String pulseName, PulseCallBack callBack) {
        // With cleanSession false the server keeps this client's session between connects.
        super(callBack, pulseName, QOS_1, false);
        this.owner = owner;
    }

    public String getName() {
        return pulseName;
    }

    @Override
    public boolean publish(PulseMessage message) {
        return publishData(message);
    }

    public boolean publishData(PulseMessage message) {
        return publish(ownerTopic() + "data", message, false);
    }

    /**
     * Retained, so a participant who connects later still learns our presence.
     */
    public boolean publishPresence(PulseMessage message) {
        return publish(ownerTopic() + "presence", message, true);
    }

    public boolean publishInfo(String topic, PulseMessage message, boolean retained) {
        String fullTopic = "pulse/" + pulseName + "/info/" + topic;
        // Echo key of topic and text joined by a newline, e.g. "pulse/g1/info/name\n{...}".
        String own = fullTopic + "\n" + message;
        // Added before publishing, so an echo that arrives before publish returns is still
        // recognized.
        ownInfo.add(own);
        boolean published = publish(fullTopic, message, retained);
        if (!published) {
            ownInfo.remove(own);
        }
        return published;
    }

    @Override
    protected boolean doSubscribe() {
        return subscribe("pulse/" + pulseName + "/#", QOS_1, new PulseClientMessageListener() {
            @Override
            public void messageArrived(String topic, PulseMessage message) {
                // our own data, presence and info come back from the server, but they are not
                // the other participants'
                if (!topic.startsWith(ownerTopic()) && !ownInfo.remove(topic + "\n" + message)) {
                    pulseCallBack.messageArrived(DataPulse.this, topic, message);
                }
            }
        });
    }

    @Override
    String getClientId() {
        // Name plus owner id, so every participant of the shared pulse has its own client id.
        return pulseName + "_" + owner.getId();
    }

    private String ownerTopic() {
        return "pulse/" + pulseName + "/" + owner.getId() + "/";
    }

    @Override
    public String toString() {
        return "DataPulse{" + pulseName + " owner=" + owner + '}';
    }
}
