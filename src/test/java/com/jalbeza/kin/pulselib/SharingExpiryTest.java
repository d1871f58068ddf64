/*
 * Checks that sharing ends at its end time on both sides. Our own one-second sharing stops at the
 * first location update after it lapses: the device publishes STOP_LOCATION_SHARING and posts a
 * LocationSharingEvent for us. The peer's sharing, invited with an end one second from now, is
 * marked over only once at least five seconds have passed since that end.
 */
package com.jalbeza.kin.pulselib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalbeza.kin.pulselib.events.LocationSharingEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Sharing ends at its end time, ours and the peer's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SharingExpiryTest {

    @Test
    public void sharingStopsAtItsEndTime() throws Exception {
        Application app = PulseHost.start();
        PulseHost.Events events = new PulseHost.Events();
        Participant me = PulseHost.ME;
        Peer peer = new Peer("200", "+15550200");
        ConversationManager manager = PulseHost.startDevice(app);
        // This is in epoch seconds, so the check below multiplies it by 1000.
        long peerEnd = System.currentTimeMillis() / 1000 + 1;
        Conversation conversation = PulseHost.joinedBy(peer, events, peerEnd);

        // we share for one second: the first location after it stops our sharing
        manager.startLocationSharingInConversation(conversation, 1);
        peer.await("/100/presence", "WAKEUP");
        // 1100 ms lets the one-second share lapse; the stop is then driven by the location update
        // that follows.
        Thread.sleep(1100);
        manager.updateConversationsWithLocationInfo(new LocationInfo());
        peer.await("/100/data", "STOP_LOCATION_SHARING");
        assertFalse(conversation.areWeSharingLocation());
        assertEquals(me, lastSharingEvent(events).getParticipant());

        // the peer's sharing is over five seconds after its end
        PulseHost.waitFor("peer's end", () ->
                !conversation.getParticipantStatusMap().get("200").isSharingLocation());
        // For example, an end of T seconds means the stop is seen no earlier than T × 1000 + 5000
        // ms.
        assertTrue(System.currentTimeMillis() >= peerEnd * 1000 + 5000);
        LocationSharingEvent peerStopped = lastSharingEvent(events);
        assertEquals(LocationSharingEvent.Type.LOCATION_SHARING_STOP, peerStopped.getType());
        assertEquals(peer.participant, peerStopped.getParticipant());
        peer.close();
    }

    private static LocationSharingEvent lastSharingEvent(PulseHost.Events events) {
        // Takes the most recent LocationSharingEvent; get throws if none has been posted.
        return events.of(LocationSharingEvent.class).get(events.of(LocationSharingEvent.class).size() - 1);
    }
}
