/*
 * Checks that the device ignores messages that must not count. These are a non-JSON control
 * message, an invitation whose end is a minute in the past, its own presence and location echoed
 * back by the server, and a group member's location that is older than one sent after it. The peer
 * drives each case by publishing raw messages and awaiting what the device publishes on its
 * topics.
 */
package com.jalbeza.kin.pulselib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalbeza.kin.pulselib.events.LocationSharingEvent;
import com.jalbeza.kin.pulselib.events.LocationUpdateEvent;
import com.jalbeza.kin.pulselib.events.PresenceChangeEvent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Messages that must not count: malformed ones, stale ones, and our own coming back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StaleAndOwnMessagesTest {

    @Test
    public void onlyFreshMessagesOfOthersCount() throws Exception {
        Application app = PulseHost.start();
        PulseHost.Events events = new PulseHost.Events();
        Participant me = PulseHost.ME;
        Peer peer = new Peer("200", "+15550200");
        ConversationManager manager = PulseHost.startDevice(app);
        String pulse = "data_100_200";
        // One minute before now in epoch seconds; it serves both as an end that has already passed
        // and as a stale location timestamp.
        long past = System.currentTimeMillis() / 1000 - 60;

        // a malformed control message is dropped; a stale invitation starts no sharing
        peer.publish("pulse/ctrl100/100/data", "not json", false);
        // The invitation that follows the bad message still creates a conversation, but its end is
        // already past, so no sharing event may be posted.
        Conversation conversation = PulseHost.joinedBy(peer, events, past);
        assertTrue(events.of(LocationSharingEvent.class).isEmpty());

        // our own presence and location come back from the server, not as the peer's
        manager.startLocationSharingInConversation(conversation, 60);
        peer.await("/100/presence", "WAKEUP");
        manager.setConversationActivelyViewed(conversation);
        peer.await("/100/presence", "\"stat\":4");
        LocationInfo here = new LocationInfo();
        here.setLatitude(33.3);
        manager.updateConversationsWithLocationInfo(here);
        // Seeing latitude 33.3 on our data topic confirms the update went out, so the server has
        // had the chance to echo it back before the checks below.
        peer.await("/100/data", "33.3");
        peer.sendPresence(pulse, ParticipantPresenceStatus.NOT_WATCHING);
        PulseHost.waitFor("peer presence", () -> !events.of(PresenceChangeEvent.class).stream()
                .filter(e -> e.getTargetParticipant().equals(peer.participant)).findAny().isEmpty());
        assertFalse(conversation.isOtherEndWatching());
        // No presence event for the peer may report watching, even though our own status 4 went
        // out on a presence topic.
        assertTrue(events.of(PresenceChangeEvent.class).stream().noneMatch(e ->
                e.getTargetParticipant().equals(peer.participant) && e.isWatching()));
        // Our own 33.3 location must not be reported as coming from the peer.
        assertTrue(events.of(LocationUpdateEvent.class).stream()
                .noneMatch(e -> e.getParticipant().equals(peer.participant)));

        // in a group, a member's stale location is skipped and a fresh one starts its sharing
        Conversation group = manager.createGroupConversation("Hikers", me,
                Collections.singletonList(peer.participant));
        // The group's pulse id is the uuid of the invitation the peer receives on its control
        // topic, found by matching the group name.
        String groupPulse = peer.await("/ctrl200/200/data", "Hikers").get("uuid").getAsString();
        peer.sendData(groupPulse, peer.message("LOCATION_UPDATE", groupPulse, 1, past, 7, 8));
        // The second update is 120 s newer than the first. The started event must carry latitude 9
        // from this update, which shows the stale update at 7 was skipped.
        peer.sendData(groupPulse, peer.message("LOCATION_UPDATE", groupPulse, 1, past + 120, 9, 8));
        PulseHost.waitFor("member sharing", () -> events.of(LocationSharingEvent.class).stream()
                .anyMatch(e -> e.getConversation() == group));
        LocationSharingEvent started = events.of(LocationSharingEvent.class).stream()
                .filter(e -> e.getConversation() == group).findFirst().get();
        assertEquals(9, started.getStatus().getLocationInfo().getLatitude(), 0);
        peer.close();
    }
}
