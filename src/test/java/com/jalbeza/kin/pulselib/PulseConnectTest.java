package com.jalbeza.kin.pulselib;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalbeza.kin.pulselib.events.MqttNetworkConnectionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * P1: the owner's control pulse connects to the pulse server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PulseConnectTest {

    @Test
    public void initializeConnectsTheControlPulse() throws Exception {
        Application app = PulseHost.start();
        PulseHost.Events events = new PulseHost.Events();

        PulseManager.initialize(new Participant("100", "+15550100"), app);
        PulseHost.waitFor("connection", PulseManager::isConnectedToMqttServer);

        PulseManager.checkAndPublishMqttConnectivityEvent();
        assertTrue(events.of(MqttNetworkConnectionEvent.class).get(0).isConnected());
    }
}
