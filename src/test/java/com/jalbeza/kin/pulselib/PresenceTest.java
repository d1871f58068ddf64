/*
 * Checks presence in both directions on a shared conversation with a simulated peer. Viewing the
 * conversation publishes status 4 on our presence topic and leaving it publishes status 3. A
 * WATCHING presence from the peer raises a PresenceChangeEvent, sets isOtherEndWatching and makes
 * the device request GPS updates every 1000 ms. The number of such requests, read from
 * Robolectric's shadow location manager, is how the test tells whether per-second updates are on.
 */
package com.jalbeza.kin.pulselib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.location.LocationRequest;

import com.jalbeza.kin.pulselib.events.PresenceChangeEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * P4: watching a conversation is told to the peer, and a watching peer gets 1 s updates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PresenceTest {

    @Test
    public void watchingTravelsBothWays() throws Exception {
        Application app = PulseHost.start();
        PulseHost.Events events = new PulseHost.Events();
        Peer peer = new Peer("200", "+15550200");
        ConversationManager manager = PulseHost.startDevice(app);
        String pulse = "data_100_200";
        // The peer's end is one minute ahead of now in epoch seconds, so the invitation is still
        // current when it arrives.
        Conversation conversation = PulseHost.joinedBy(peer, events, System.currentTimeMillis() / 1000 + 60);
        manager.startLocationSharingInConversation(conversation, 60);
        peer.await("/100/presence", "WAKEUP");

        manager.setConversationActivelyViewed(conversation);
        peer.await("/100/presence", "\"stat\":4");
        manager.resetActivelyViewedConversation();
        peer.await("/100/presence", "\"stat\":3");
        // Leaving must bring the 1000 ms requests down to zero, so the later count of one comes
        // from the peer's watching alone.
        PulseHost.waitFor("updates stopped", () -> secondlyRequests(app) == 0);

        // the peer watches us while we share: we send locations every second
        peer.sendPresence(pulse, ParticipantPresenceStatus.WATCHING);
        // Polls until at least one presence event names the peer; findFirst below then takes the
        // earliest of them.
        PulseHost.waitFor("presence", () -> !events.of(PresenceChangeEvent.class).stream()
                .filter(e -> e.getTargetParticipant().equals(peer.participant)).findAny().isEmpty());
        PresenceChangeEvent presence = events.of(PresenceChangeEvent.class).stream()
                .filter(e -> e.getTargetParticipant().equals(peer.participant)).findFirst().get();
        assertTrue(presence.isWatching());
        assertEquals(ParticipantPresenceStatus.WATCHING, presence.getPresenceStatus());
        assertTrue(conversation.isOtherEndWatching());
        PulseHost.waitFor("1 s updates", () -> secondlyRequests(app) == 1);
        peer.close();
    }

    private static long secondlyRequests(Application app) {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Counts only GPS requests with an interval of exactly 1000 ms; requests at any other
        // interval are not counted.
        return shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).stream()
                .mapToLong(LocationRequest::getIntervalMillis).filter(i -> i == 1000).count();
    }
}
