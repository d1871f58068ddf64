/*
 * Receive-only control pulse for one participant: it subscribes at QoS 1 to a per-receiver data
 * topic and hands every arriving message to the pulse callback, with this pulse as the source.
 * Publishing is refused, and subscription happens automatically once the base class reports a
 * completed connection.
 */
package com.jalbeza.kin.pulselib.internal.pulse;

import com.jalbeza.kin.pulselib.Participant;
import com.jalbeza.kin.pulselib.internal.adapters.PulseClientMessageListener;
import com.jalbeza.kin.pulselib.internal.util.LogFactory;
import com.jalbeza.kin.pulselib.internal.util.PulseLogger;

public class SubscriberControlPulse  extends AbstractPulse {
    private final PulseLogger Log = LogFactory.getLogger("SubscriberControlPulse");

    private static final int QOS_1 = 1;

    private Participant receiver;

    SubscriberControlPulse(Participant aReceiver, PulseCallBack callBack)
    {
        super(callBack, PulseIdentity.getControlPulseName(aReceiver), QOS_1, false);
        this.receiver = aReceiver;
    }

    /**
     * Always returns false without sending, so callers cannot publish on this pulse.
     */
    @Override
    public boolean publish(PulseMessage message)
    {
        // noop
        return false;
    }

    @Override
    protected boolean doSubscribe()
    {
        // Receiver id 7 and pulse name N give topic pulse/N/7/data.
        String topic = "pulse/" + pulseName + "/" + receiver.getId() + "/data";
        return super.subscribe(topic, QOS_1, new PulseClientMessageListener() {
            @Override
            public void messageArrived(String topic, PulseMessage message) {
                pulseCallBack.messageArrived(SubscriberControlPulse.this, topic, message);
            }
        });
    }

    @Override
    protected void onConnectionComplete(boolean reconnect)
    {
        // Runs for first connects and reconnects alike; the connected flag is set before
        // subscribing, and the subscribe result is not checked.
        Log.debug("Connection complete. Auto-subscribing for control messages on pulse " + this);
        connectedToServer.set(true);
        doSubscribe();
    }

    String getUrlPath()
    {
        return  PulseIdentity.getControlUrlPathPrefix() + this.pulseName;

    }

    /**
     * Print this object
     * @return a description of this pulse
     */
    @Override
    public String toString()
    {
        return "SubscriberControlPulse{" +
                "receiver=" + receiver +
                '}';
    }
}
