/*
 * Checks that initializing the library connects to the locally started pulse server and posts a
 * connected MqttNetworkConnectionEvent. It also checks that an MQTT client built without an
 * Android context connects, is still connected half a second later, and disconnects.
 */
package com.jalbeza.kin.pulselib;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalbeza.kin.pulselib.events.MqttNetworkConnectionEvent;
import com.jalbeza.kin.pulselib.internal.adapters.PulseMqttClient;
import com.jalbeza.kin.pulselib.internal.adapters.PulseMqttClientFactory;
import com.jalbeza.kin.pulselib.internal.pulse.PulseServer;
import com.jalbeza.kin.pulselib.internal.pulse.PulseServerConstants;

import java.nio.file.Files;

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
        // waitFor idles the main looper between checks, because the MQTT callbacks are handled
        // there.
        PulseHost.waitFor("connection", PulseManager::isConnectedToMqttServer);

        PulseManager.checkAndPublishMqttConnectivityEvent();
        // get(0) takes the first recorded connection event, so the publish call above must be the
        // first to post one.
        assertTrue(events.of(MqttNetworkConnectionEvent.class).get(0).isConnected());
    }

    @Test
    public void clientWithoutAndroidContextStaysConnected() throws Exception {
        PulseHost.start();
        PulseMqttClientFactory.setAndroidContext(null);
        // a plain client keeps its messages in a folder under user.dir: a temporary one here
        String workingDirectory = System.getProperty("user.dir");
        System.setProperty("user.dir", Files.createTempDirectory("plain").toString());
        PulseMqttClient client = PulseMqttClientFactory.getMqttClient(new PulseServer(
                PulseServerConstants.PULSE_SERVER_HOST, PulseServerConstants.PULSE_SERVER_PORT),
                "/plain", "plain", true);
        // user.dir is restored as soon as the client exists, so later code in the run sees the
        // original working directory.
        System.setProperty("user.dir", workingDirectory);

        client.connect();
        PulseHost.waitFor("connection", client::isConnected);
        // The half-second pause shows that the connection holds and does not drop right after it
        // opens.
        Thread.sleep(500);
        assertTrue(client.isConnected());
        client.disconnect();
        PulseHost.waitFor("closed", () -> !client.isConnected());
    }
}
