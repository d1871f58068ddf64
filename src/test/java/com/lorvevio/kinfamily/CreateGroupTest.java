/*
 * Goes from kin selection to a new family map. Two stored kin back the selection list, the
 * floating button starts the naming screen for a result, and that screen's button creates the
 * conversation through the conversation manager. The ben and cleo peers then listen on their
 * control topics for the invitation, and the server's push log is polled for three pushes. Finally
 * the naming screen's result is fed back to the selection screen. The pulse manager and the
 * location updater are started before any screen opens, and the new conversation is then checked
 * to be sharing location.
 */
package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.jalbeza.kin.pulselib.Conversation;
import com.jalbeza.kin.pulselib.ConversationManager;
import com.jalbeza.kin.pulselib.ConversationType;
import com.jalbeza.kin.pulselib.Participant;
import com.jalbeza.kin.pulselib.Peer;
import com.jalbeza.kin.pulselib.PulseHost;
import com.jalbeza.kin.pulselib.PulseManager;
import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.ui.activity.CreateGroupActivity;
import com.lorvevio.kinfamily.ui.activity.GroupMemberSelectActivity;
import com.lorvevio.kinfamily.ui.activity.MapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * A12: kin are selected and counted, a named family map is made, sharing starts, the members are
 * invited and pushed, and the map is handed back to open.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest {

    @Test
    public void createFamilyMap() throws Exception {
        Application app = AppHost.start();
        String me = AppHost.signIn(app, "4915100000001", "DE", "Anna").getString("okid");
        // The peers' ids equal the okids given to storeKin, so the stored kin and the listening
        // peers are the same users.
        Peer ben = new Peer("2002", "4915100000002");
        Peer cleo = new Peer("2003", "4915100000003");
        AppHost.storeKin(app, 2002, "4915100000002");
        AppHost.storeKin(app, 2003, "4915100000003");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        PulseManager.initialize(new Participant(me, "4915100000001"), app);
        PulseHost.startLocationUpdater(app);

        GroupMemberSelectActivity select = Robolectric.buildActivity(GroupMemberSelectActivity.class,
                new Intent().putExtra("isFamily", true)).setup().get();
        RecyclerView kin = (RecyclerView) select.findViewById(R.id.country_view);
        AppHost.waitFor("kin", () -> kin.getAdapter().getItemCount() == 2);
        AppHost.tapRow(kin, 0);
        AppHost.tapRow(kin, 1);
        // The subtitle counts selected rows against all rows: two taps on two kin give 2 of 2.
        assertEquals("2 of 2 selected", select.getSupportActionBar().getSubtitle().toString());
        select.findViewById(R.id.fab).performClick();
        // The naming screen is started for a result; its intent is reused both to build that
        // screen and to hand its result back.
        ShadowActivity.IntentForResult next = shadowOf(select).getNextStartedActivityForResult();
        AppHost.assertStarted(CreateGroupActivity.class, next.intent);

        CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class, next.intent).setup().get();
        AppHost.waitFor("members", () -> ((RecyclerView) create.findViewById(R.id.country_view))
                .getAdapter().getItemCount() == 2);
        ((EditText) create.findViewById(R.id.txt_name)).setText("Family");
        create.findViewById(R.id.fab).performClick();
        Conversation family = ConversationManager.getInitializedInstance().getActivelyViewedConversation();
        assertEquals(ConversationType.CONVERSATION_TYPE_FAMILY, family.getConversationType());
        assertTrue(family.areWeSharingLocation());
        // Ben's control topic must carry an INITIATE_CONVERSATION message whose cname field is the
        // typed name.
        assertEquals("Family", ben.await("/ctrl2002/2002/data", "INITIATE_CONVERSATION").get("cname").getAsString());
        cleo.await("/ctrl2003/2003/data", "Family");
        AppHost.waitFor("pushes", () -> {
            try {
                return AppHost.state().getJSONArray("pushMessages").length() == 3;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        AppHost.assertStarted(MapActivity.class, shadowOf(create).getResultIntent());
        // Passing the naming screen's result back with RESULT_OK is what makes the selection
        // screen finish.
        shadowOf(select).receiveResult(next.intent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        assertTrue(select.isFinishing());
        ben.close();
        cleo.close();
    }
}
