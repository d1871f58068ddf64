/*
 * Test of one-to-one sharing: a Peer client starts sharing, this device joins, shares back,
 * receives the peer's location and then stops. It checks the LocationSharingEvent and
 * LocationUpdateEvent values as well as the topics the peer sees: the invitation, our WAKEUP
 * presence, our location and the stop message.
 */
package com.jalbeza.kin.pulselib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.google.gson.JsonObject;
import com.jalbeza.kin.pulselib.events.LocationSharingEvent;
import com.jalbeza.kin.pulselib.events.LocationUpdateEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * P2: one-to-one sharing between this device and a peer, both ways.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OneToOneSharingTest {

    @Test
    public void locationsFlowBothWaysUntilStopped() throws Exception {
        Application app = PulseHost.start();
        PulseHost.Events events = new PulseHost.Events();
        Participant me = PulseHost.ME;
        Peer peer = new Peer("200", "+15550200");
        ConversationManager manager = PulseHost.startDevice(app);

        // the peer starts sharing with us: we join its conversation
        String pulse = "data_100_200";
        // End one minute ahead, in epoch seconds.
        long end = System.currentTimeMillis() / 1000 + 60;
        Conversation conversation = PulseHost.joinedBy(peer, events, end);
        // Index 0 is the peer's start, as no other sharing has happened yet.
        LocationSharingEvent started = events.of(LocationSharingEvent.class).get(0);
        assertEquals(LocationSharingEvent.Type.LOCATION_SHARING_START, started.getType());
        assertEquals(peer.participant, started.getParticipant());
        assertEquals(1.5, started.getStatus().getLocationInfo().getLatitude(), 0);
        // both ends name the conversation alike
        assertSame(conversation, manager.createOneToOneConversation(me, peer.participant));

        // we share back: the peer is invited and gets our locations
        manager.startLocationSharingInConversation(conversation, 60);
        // Sharing back invites the peer on its control topic with the same pulse name,
        // data_100_200.
        assertEquals(pulse, peer.await("/ctrl200/200/data", "INITIATE_CONVERSATION").get("uuid").getAsString());
        peer.await("/100/presence", "WAKEUP");
        LocationInfo here = new LocationInfo();
        here.setLatitude(48.1);
        here.setLongitude(11.5);
        manager.updateConversationsWithLocationInfo(here);
        // The lat the peer reads is the one we passed in.
        assertEquals(48.1, peer.await("/100/data", "LOCATION_UPDATE").get("lat").getAsDouble(), 0);

        // the peer's location reaches the conversation we view
        manager.setConversationActivelyViewed(conversation);
        // ctype 0 for one-to-one, with coordinates 3.5 and 4.5.
        peer.sendData(pulse, peer.message("LOCATION_UPDATE", pulse, 0, end, 3.5, 4.5));
        PulseHost.waitFor("peer location", () -> !events.of(LocationUpdateEvent.class).stream()
                .filter(e -> e.getParticipant().equals(peer.participant)).findAny().isEmpty());

        manager.stopLocationSharingInConversation(conversation);
        peer.await("/100/data", "STOP_LOCATION_SHARING");
        // The last event, since the start events came earlier.
        LocationSharingEvent stopped = events.of(LocationSharingEvent.class)
                .get(events.of(LocationSharingEvent.class).size() - 1);
        assertEquals(LocationSharingEvent.Type.LOCATION_SHARING_STOP, stopped.getType());
        // The stop belongs to us, not to the peer.
        assertEquals(me, stopped.getParticipant());
        // Undoes the setConversationActivelyViewed call above.
        manager.resetActivelyViewedConversation();
        peer.close();
    }
}
