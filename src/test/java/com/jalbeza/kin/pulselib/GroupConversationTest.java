/*
 * Test of group and family conversations created on this device, with Peer clients standing in for
 * members over the pulse server. It checks the invitations on each member's control topic, the
 * retained membership and group-info topics on the group's data pulse, a member's first location
 * starting its sharing, renaming from both sides, removing and adding members, and that a family
 * map gets its own pulse and a sharing end more than a century ahead.
 */
package com.jalbeza.kin.pulselib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.jalbeza.kin.pulselib.events.GroupInfoUpdatedEvent;
import com.jalbeza.kin.pulselib.events.LocationSharingEvent;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * P3: groups and family maps created on this device, with peers as members.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupConversationTest {

    @Test
    public void adminInvitesRenamesAddsAndRemovesMembers() throws Exception {
        Application app = PulseHost.start();
        PulseHost.Events events = new PulseHost.Events();
        Participant me = new Participant("100", "+15550100");
        Peer anna = new Peer("200", "+15550200");
        Peer ben = new Peer("300", "+15550300");
        ConversationManager manager = PulseManager.initialize(me, app).getConversationManager();
        PulseHost.startLocationUpdater(app);

        Conversation group = manager.createGroupConversation("Hikers", me,
                Arrays.asList(anna.participant, ben.participant));
        JsonObject invite = anna.await("/ctrl200/200/data", "INITIATE_CONVERSATION");
        assertEquals("Hikers", invite.get("cname").getAsString());
        // ctype 1 marks a group invitation; the family invitation below carries 2.
        assertEquals(1, invite.get("ctype").getAsInt());
        String pulse = invite.get("uuid").getAsString();
        // Both members get the same uuid, which names the group's data pulse in every later topic.
        assertEquals(pulse, ben.await("/ctrl300/300/data", "INITIATE_CONVERSATION").get("uuid").getAsString());

        // membership and group info wait on the data pulse for members who join later
        anna.subscribe("pulse/" + pulse + "/#");
        // Status 1 under a member's id marks an active membership.
        anna.await("/info/group/200", "\"status\":1");
        anna.await("/info/groupinfo/0", "Hikers");

        // a member's first location starts its sharing
        long end = System.currentTimeMillis() / 1000 + 60;
        // ctype 1 with an end one minute ahead in epoch seconds; the coordinates are arbitrary.
        anna.sendData(pulse, anna.message("LOCATION_UPDATE", pulse, 1, end, 5.5, 6.5));
        PulseHost.waitFor("member sharing", () -> events.of(LocationSharingEvent.class).stream()
                .anyMatch(e -> e.getParticipant().equals(anna.participant)));

        GroupInfo info = new GroupInfo();
        info.setName("Climbers");
        manager.setGroupConversationInfo(group, info);
        anna.await("/info/groupinfo/0", "Climbers");
        // A retained rename from the member's side; the local copy must follow it, seen through
        // GroupInfoUpdatedEvent.
        anna.publish("pulse/" + pulse + "/info/groupinfo/0", "{\"name\":\"Summit\"}", true);
        PulseHost.waitFor("group info", () -> !events.of(GroupInfoUpdatedEvent.class).isEmpty());
        // The member's later rename wins over the local one made just before.
        assertEquals("Summit", manager.getGroupConversationInfo(group).getName());

        manager.removeParticipantsFromGroupConversation(group, Collections.singletonList(ben.participant));
        // Removal is published as an empty object under the removed member's id.
        anna.await("/info/group/300", "{}");
        // Three entries, us and two members, drop to two.
        assertEquals(2, group.getParticipantStatusMap().size());
        Peer cleo = new Peer("400", "+15550400");
        manager.addParticipantsToGroupConversation(group, Collections.singletonList(cleo.participant));
        // The added member's invitation carries the current name and the existing uuid, so it
        // joins the same pulse.
        assertEquals(pulse, cleo.await("/ctrl400/400/data", "Summit").get("uuid").getAsString());

        // a family map shares without end
        Conversation family = manager.createFamilyGroupConversation("Family", me,
                Collections.singletonList(anna.participant));
        JsonObject familyInvite = anna.await("/ctrl200/200/data", "Family");
        assertEquals(2, familyInvite.get("ctype").getAsInt());
        // A family map gets a pulse of its own, distinct from the group's.
        assertNotEquals(pulse, familyInvite.get("uuid").getAsString());
        manager.startLocationSharingInConversation(family, 60);
        long yearsAhead = System.currentTimeMillis() + 100L * 365 * 24 * 3600 * 1000;
        // Though only 60 seconds were asked for, the end lies past now plus 3,153,600,000,000 ms
        // (100 years of 365 days); the 100L keeps that product, beyond int range, from
        // overflowing.
        assertTrue(((AbstractConversation) family).getActiveSharingEndTimeMillis() > yearsAhead);
        // Disconnects every peer client before the test ends.
        anna.close();
        ben.close();
        cleo.close();
    }
}
