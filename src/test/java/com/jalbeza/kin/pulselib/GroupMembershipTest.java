/*
 * Test from a member's side: a Peer acting as group admin invites this device, announces a new
 * member, removes us, and sees us leave a second group. Each join goes through the join helper,
 * which sends an invitation on our control topic and waits for the count of incoming-conversation
 * events and for our WAKEUP presence. Removal must raise exactly one GroupMemberRemoveEvent, end
 * our sharing and keep our later updates from reaching the admin.
 */
package com.jalbeza.kin.pulselib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.jalbeza.kin.pulselib.events.GroupMemberAddEvent;
import com.jalbeza.kin.pulselib.events.GroupMemberRemoveEvent;
import com.jalbeza.kin.pulselib.events.NewIncomingConversationEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * P3 from a member's side: invited by a peer's group, told of members, removed, and leaving.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupMembershipTest {

    @Test
    public void memberLearnsOfOthersAndOfItsOwnRemovalAndLeaves() throws Exception {
        Application app = PulseHost.start();
        PulseHost.Events events = new PulseHost.Events();
        Participant me = PulseHost.ME;
        Peer admin = new Peer("400", "+15550400");
        ConversationManager manager = PulseHost.startDevice(app);

        Conversation walkers = join(admin, "group_walkers", "Walkers", events, 1);
        assertEquals("Walkers", manager.getGroupConversationInfo(walkers).getName());
        // A retained status 1 membership with a number under id 500 adds that participant.
        admin.publish("pulse/group_walkers/info/group/500", "{\"status\":1,\"number\":\"+15550500\"}", true);
        PulseHost.waitFor("member added", () -> !events.of(GroupMemberAddEvent.class).isEmpty());
        assertEquals("500", events.of(GroupMemberAddEvent.class).get(0).getAddedParticipant().getId());
        assertTrue(walkers.getParticipantStatusMap().containsKey("500"));
        // Sharing must be on for the update at latitude 48.1 to be published.
        manager.startLocationSharingInConversation(walkers, 3600);
        LocationInfo here = new LocationInfo();
        here.setLatitude(48.1);
        manager.updateConversationsWithLocationInfo(here);
        // Our updates go to our own id's data topic on the group pulse.
        admin.await("group_walkers/100/data", "LOCATION_UPDATE");

        // the admin removes us: an empty membership under our id, which ends our sharing
        admin.publish("pulse/group_walkers/info/group/100", "{}", true);
        PulseHost.waitFor("removal", () -> !events.of(GroupMemberRemoveEvent.class).isEmpty());
        assertEquals(me, events.of(GroupMemberRemoveEvent.class).get(0).getRemovedParticipant());
        assertTrue(manager.getGroupSelfMembershipStatus(walkers).isRemovedFromGroup());
        // Removal alone ends our sharing; nothing here stopped it.
        assertFalse(walkers.areWeSharingLocation());
        here.setLatitude(48.2);
        manager.updateConversationsWithLocationInfo(here);
        long quietUntil = System.currentTimeMillis() + 3000;
        // Three seconds of wall time pass while waiting, so a message that would carry 48.2 has
        // had time to arrive before the check below.
        PulseHost.waitFor("a later update", () -> System.currentTimeMillis() > quietUntil);
        assertTrue(admin.received.stream().noneMatch(m -> m[1].contains("48.2")));
        // Still one event, so the removal is not reported twice.
        assertEquals(1, events.of(GroupMemberRemoveEvent.class).size());

        // we leave another group: the others learn it from our empty membership
        Conversation runners = join(admin, "group_runners", "Runners", events, 2);
        manager.leaveGroupConversation(runners);
        // Leaving is published as an empty membership under our id 100.
        admin.await("/info/group/100", "{}");
        assertTrue(manager.getGroupSelfMembershipStatus(runners).didWeLeaveGroup());
        // After leaving, the membership counts as left and no longer active.
        assertFalse(manager.getGroupSelfMembershipStatus(runners).isMembershipActive());
        admin.close();
    }

    private Conversation join(Peer admin, String pulse, String name, PulseHost.Events events,
                              int count) throws Exception {
        admin.subscribe("pulse/" + pulse + "/#");
        // Conversation type 1, end 0, coordinates 1 and 2, with the group name added as cname.
        JsonObject invite = admin.message("INITIATE_CONVERSATION", pulse, 1, 0, 1, 2);
        invite.addProperty("cname", name);
        // Sent to control topic 100, where this device takes invitations.
        admin.sendControl("100", invite);
        // Events pile up across joins, so count ties the wait to this invitation: the second join
        // waits for 2.
        PulseHost.waitFor("invitation", () -> events.of(NewIncomingConversationEvent.class).size() == count);
        // Our WAKEUP presence on the pulse shows the device has joined before the test uses it.
        admin.await(pulse + "/100/presence", "WAKEUP");
        // Index count minus one picks the conversation this join created.
        return events.of(NewIncomingConversationEvent.class).get(count - 1).getConversation();
    }
}
