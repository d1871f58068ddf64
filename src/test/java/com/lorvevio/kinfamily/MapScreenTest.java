/*
 * Drives the map screen against a live pulse connection, with a test peer exchanging messages on
 * the same server. The peer's INITIATE_CONVERSATION control message sets up a one-to-one
 * conversation, which is marked as actively viewed before the map activity is built. The test
 * takes the share button through a refused and then a granted location permission. It checks the
 * rows and the followed location as the peer shares and watches, and checks that closing the
 * screen clears the viewed conversation. A second part opens a group's map, edits the group and
 * returns to see the new title.
 */
package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbeza.kin.pulselib.Conversation;
import com.jalbeza.kin.pulselib.ConversationManager;
import com.jalbeza.kin.pulselib.Participant;
import com.jalbeza.kin.pulselib.ParticipantPresenceStatus;
import com.jalbeza.kin.pulselib.Peer;
import com.jalbeza.kin.pulselib.PulseHost;
import com.jalbeza.kin.pulselib.PulseManager;
import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.ui.activity.EditGroupActivity;
import com.lorvevio.kinfamily.ui.activity.MapActivity;
import com.lorvevio.kinfamily.utils.AppPreferences;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A11: the map screen lists the viewed conversation's participants as they share and watch,
 * follows a tapped one, asks for the location permission, starts and stops our sharing, and is
 * left again; a group's new name shows when we come back from its editing.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    @Test
    public void mapFollowsParticipantsAndShares() throws Exception {
        Application app = AppHost.start();
        String me = AppHost.signIn(app, "4915100000001", "DE", "Anna").getString("okid");
        Peer ben = new Peer("2002", "4915100000002");
        ConversationManager manager = PulseManager.initialize(new Participant(me, "4915100000001"), app)
                .getConversationManager();
        PulseHost.waitFor("connection", PulseManager::isConnectedToMqttServer);
        // The pulse name joins our id and the peer's id "2002"; the peer subscribes to every
        // subtopic under it so it can await what we send there.
        String pulse = "data_" + me + "_2002";
        ben.subscribe("pulse/" + pulse + "/#");
        // Expiry is in epoch seconds, ten minutes ahead: 600 is added to the current milliseconds
        // divided by 1000.
        long end = System.currentTimeMillis() / 1000 + 600;
        // The control message carries the pulse, its expiry and the start coordinates 1.5 and 2.5,
        // which the followed row later shows as "1.5, 2.5".
        ben.sendControl(me, ben.message("INITIATE_CONVERSATION", pulse, 0, end, 1.5, 2.5));
        PulseHost.waitFor("conversation", () -> manager.getConversations().size() == 1);
        Conversation conversation = manager.getConversations().get(0);

        // The conversation is marked before the activity is built, so it is already the viewed one
        // when setup runs.
        manager.setConversationActivelyViewed(conversation);
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity map = controller.get();
        // with the location permission refused, sharing asks for it instead of starting
        Button share = (Button) map.findViewById(R.id.btn_share);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        share.performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Share my location", share.getText().toString());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission now held, the location updater is started directly, so the later
        // share click goes ahead without another request.
        PulseHost.startLocationUpdater(app);

        RecyclerView rows = (RecyclerView) map.findViewById(R.id.recyclerview);
        // Two rows: our own participant and the peer; row 1 is the peer.
        assertEquals(2, rows.getAdapter().getItemCount());
        AppHost.tapRow(rows, 1);
        TextView location = (TextView) map.findViewById(R.id.txt_location);
        assertEquals("1.5, 2.5", location.getText().toString());
        assertEquals("Live", ((TextView) rows.getLayoutManager().findViewByPosition(1)
                .findViewById(android.R.id.text2)).getText().toString());

        // The location update is sent only after our WAKEUP presence reaches the peer, so by then
        // the library has announced itself on the pulse.
        ben.await("/" + me + "/presence", "WAKEUP");
        ben.sendData(pulse, ben.message("LOCATION_UPDATE", pulse, 0, end, 3.5, 4.5));
        PulseHost.waitFor("followed location", () -> "3.5, 4.5".equals(location.getText().toString()));
        ben.sendPresence(pulse, ParticipantPresenceStatus.WATCHING);
        // Tapping inside the wait binds the followed row again on each round, so the watching
        // status shows once the presence message has been handled.
        PulseHost.waitFor("watching", () -> {
            AppHost.tapRow(rows, 1);
            return ((TextView) rows.getLayoutManager().findViewByPosition(1).findViewById(android.R.id.text2))
                    .getText().toString().endsWith(app.getString(R.string.looking_at_map));
        });

        // The first click starts our sharing, which is announced on the peer's control topic; the
        // second click stops it and records a last-seen time above zero.
        share.performClick();
        ben.await("/ctrl2002/2002/data", "INITIATE_CONVERSATION");
        assertEquals("Stop sharing", share.getText().toString());
        share.performClick();
        ben.await("/" + me + "/data", "STOP_LOCATION_SHARING");
        assertTrue(AppPreferences.getInstance(app).getLong("me_last_seen", 0) > 0);

        // Tearing the activity down must clear the viewed conversation, so a closed map no longer
        // counts as watched.
        controller.pause().stop().destroy();
        assertNull(manager.getActivelyViewedConversation());

        // a group map leads on to its editing
        Conversation group = manager.createGroupConversation("Hikers",
                manager.getOwnerParticipant(), Collections.singletonList(ben.participant));
        manager.setConversationActivelyViewed(group);
        ActivityController<MapActivity> groupController = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity groupMap = groupController.get();
        ((Toolbar) groupMap.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_edit_group, 0);
        Intent editing = shadowOf(groupMap).getNextStartedActivity();
        AppHost.assertStarted(EditGroupActivity.class, editing);
        // The map hands the group to the editor through the application object, which must hold
        // that same instance.
        assertSame(group, app.getConversation());
        // a rename there shows when we come back
        EditGroupActivity edit = Robolectric.buildActivity(EditGroupActivity.class, editing).setup().get();
        ((EditText) edit.findViewById(R.id.txt_name)).setText("Climbers");
        edit.findViewById(R.id.fab).performClick();
        // Pausing, stopping and restarting the map lets it read the group again on return, so the
        // renamed title shows.
        groupController.pause().stop().restart().resume();
        assertEquals("Climbers", groupMap.getSupportActionBar().getTitle().toString());
        // Closes the peer's connection to the server.
        ben.close();
    }
}
