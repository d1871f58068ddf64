/*
 * Creates pulse objects, and each call returns a new pulse that is not yet connected. register
 * should run first, because it sets the platform context and stores the callback that subscriber
 * control pulses receive. A data pulse is either named explicitly or named from its participants.
 */
package com.jalbeza.kin.pulselib.internal.pulse;

import com.jalbeza.kin.pulselib.Participant;
import com.jalbeza.kin.pulselib.internal.util.PulsePlatform;
import com.jalbeza.kin.pulselib.internal.util.PulsePlatformContext;

import java.util.Collection;

/**
 * Creates the pulses, once the platform is registered.
 */
public class PulseFactory {
    private PulseCallBack controlCallBack;

    /**
     * Sets the platform and keeps the callback for the owner's control pulse.
     */
    public void register(PulsePlatform platform, Object appContext, Participant owner,
                         PulseCallBack callBack) {
        PulsePlatformContext.setPlatformContext(platform, appContext);
        // The owner argument is not stored; only the platform context and this callback are kept.
        controlCallBack = callBack;
    }

    public SubscriberControlPulse getSubscriberControlPulse(Participant receiver) {
        // Gets the callback stored by register, which is null if register has not run.
        return new SubscriberControlPulse(receiver, controlCallBack);
    }

    public PublisherControlPulse getPublisherControlPulse(Participant target,
                                                          PulseCallBack callBack) {
        return new PublisherControlPulse(target, callBack);
    }

    public DataPulse getDataPulse(Participant owner, String pulseName, PulseCallBack callBack) {
        return new DataPulse(owner, pulseName, callBack);
    }

    public DataPulse getDataPulse(Participant owner, Collection<Participant> subscribers,
                                  PulseCallBack callBack) {
        // The name comes from the sorted participant ids, so the same set of participants gives
        // the same pulse whatever their order.
        return new DataPulse(owner, PulseIdentity.getDataPulseName(subscribers), callBack);
    }
}
