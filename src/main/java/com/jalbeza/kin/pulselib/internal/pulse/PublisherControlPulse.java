package com.jalbeza.kin.pulselib.internal.pulse;

import com.jalbeza.kin.pulselib.Participant;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;

/**
 * Send-only pulse that delivers control messages to one participant's control pulse.
 */
public class PublisherControlPulse extends AbstractPulse {
    private static final int QOS_1 = 1;

    private final Participant target;

    PublisherControlPulse(Participant target, PulseCallBack callBack) {
        // Clean session: this send-only client leaves no session state on the server between
        // connects.
        super(callBack, PulseIdentity.getControlPulseName(target), QOS_1, true);
        this.target = target;
    }

    @Override
    public boolean publish(PulseMessage message) {
        // With target id 42 the topic is "pulse/ctrl42/42/data", the same layout DataPulse uses
        // for data.
        return publish("pulse/" + pulseName + "/" + target.getId() + "/data", message, false);
    }

    @Override
    String getUrlPath() {
        return PulseIdentity.getControlUrlPathPrefix() + pulseName;
    }

    /**
     * Many senders may publish to one participant at once, so each gets its own client id.
     */
    @Override
    String getClientId() {
        return MqttAsyncClient.generateClientId();
    }

    @Override
    public String toString() {
        return "PublisherControlPulse{target=" + target + '}';
    }
}
