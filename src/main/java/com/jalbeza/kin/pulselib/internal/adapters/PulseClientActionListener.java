/*
 * Receives connection events; onConnectComplete and onConnectionLost get back the context object
 * given to setCallBack.
 */
package com.jalbeza.kin.pulselib.internal.adapters;

public interface PulseClientActionListener {
    public void onConnectComplete(Object context, boolean reconnect);

    public void onConnectionLost(Object context);

    public void onPublishSuccess();

    public void onPublishFailure();
}
