/*
 * Exercises the group editor on a group made directly through the conversation manager with one
 * member, while two peers listen on broker topics for what the app sends. A rename, an add through
 * the member-select screen, the removal of a member and the admin's own leaving are each confirmed
 * by a message a peer awaits. The last three are also confirmed by a push subtitle found in the
 * server state. Two helpers find rows in the editor's adapter by type or by number, and a third
 * polls the push log.
 */
package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbeza.kin.pulselib.Conversation;
import com.jalbeza.kin.pulselib.ConversationManager;
import com.jalbeza.kin.pulselib.Participant;
import com.jalbeza.kin.pulselib.Peer;
import com.jalbeza.kin.pulselib.PulseHost;
import com.jalbeza.kin.pulselib.PulseManager;
import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.ui.activity.EditGroupActivity;
import com.lorvevio.kinfamily.ui.activity.GroupMemberSelectActivity;
import com.lorvevio.kinfamily.ui.adapter.EditGroupAdapter;

import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A13: the admin renames the group, adds and removes members and leaves; the members hear each.
 */
@RunWith(RobolectricTestRunner.class)
public class EditGroupTest {

    @Test
    public void renameAddRemoveLeave() throws Exception {
        Application app = AppHost.start();
        String me = AppHost.signIn(app, "4915100000001", "DE", "Anna").getString("okid");
        Peer ben = new Peer("2002", "4915100000002");
        Peer cleo = new Peer("2003", "4915100000003");
        AppHost.storeKin(app, 2002, "4915100000002");
        AppHost.storeKin(app, 2003, "4915100000003");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ConversationManager manager = PulseManager.initialize(new Participant(me, "4915100000001"), app)
                .getConversationManager();
        // Only ben starts as a member, so cleo is left as the single candidate when members are
        // added.
        Conversation group = manager.createGroupConversation("Hikers", manager.getOwnerParticipant(),
                Collections.singletonList(ben.participant));
        // The pulse uuid comes from the invitation ben receives; subscribing to all its subtopics
        // lets ben see the group info sent later.
        String pulse = ben.await("/ctrl2002/2002/data", "Hikers").get("uuid").getAsString();
        ben.subscribe("pulse/" + pulse + "/#");
        // The editor reads the group set on the application, so it is set before the activity is
        // built.
        app.setConversation(group);
        ActivityController<EditGroupActivity> controller = Robolectric.buildActivity(EditGroupActivity.class).setup();
        EditGroupActivity edit = controller.get();
        RecyclerView rows = (RecyclerView) edit.findViewById(R.id.country_view);
        assertEquals(3, rows.getAdapter().getItemCount());

        ((EditText) edit.findViewById(R.id.txt_name)).setText("Climbers");
        edit.findViewById(R.id.fab).performClick();
        ben.await("/info/groupinfo/0", "Climbers");

        // Tapping the row also lays the rows out, which findViewByPosition needs in order to
        // return the row's view.
        AppHost.tapRow(rows, rowOfType(rows, 0));
        assertEquals("Add members", ((TextView) rows.getLayoutManager().findViewByPosition(rowOfType(rows, 0))
                .findViewById(android.R.id.text1)).getText().toString());
        GroupMemberSelectActivity add = Robolectric.buildActivity(GroupMemberSelectActivity.class,
                shadowOf(edit).getNextStartedActivity()).setup().get();
        RecyclerView candidates = (RecyclerView) add.findViewById(R.id.country_view);
        // Ben is already in the group, so cleo is the only kin offered.
        AppHost.waitFor("candidates", () -> candidates.getAdapter().getItemCount() == 1);
        AppHost.tapRow(candidates, 0);
        add.findViewById(R.id.fab).performClick();
        // Cleo's control topic carrying the pulse uuid shows she was invited to this same group.
        cleo.await("/ctrl2003/2003/data", pulse);
        assertPushed("Anna added");

        // The editor goes through a stop and resume, as when coming back from the add screen, so
        // its rows reflect the new member.
        controller.pause().stop().restart().resume(); // back from adding
        AppHost.tapRow(rows, rowOfNumber(rows, "4915100000002"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty object on ben's own group topic marks the removal.
        ben.await("/info/group/2002", "{}");
        assertPushed("were removed from this group");

        // The row of type 2 leads to leaving; confirming it makes the admin's own group topic go
        // empty.
        AppHost.tapRow(rows, rowOfType(rows, 2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ben.await("/info/group/" + me, "{}");
        assertPushed("left group map");
        assertTrue(manager.getGroupSelfMembershipStatus(group).didWeLeaveGroup());
        ben.close();
        cleo.close();
    }

    /**
     * Returns the first row, scanning from the top, whose item has the given type; a missing type
     * fails with its value instead of yielding a position.
     */
    private static int rowOfType(RecyclerView rows, int type) {
        EditGroupAdapter adapter = (EditGroupAdapter) rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemAtPosition(i).getType() == type) {
                return i;
            }
        }
        throw new AssertionError("no row of type " + type);
    }

    /**
     * Finds a member's row by exact number; calling equals on the argument keeps rows whose number
     * is null from throwing.
     */
    private static int rowOfNumber(RecyclerView rows, String number) {
        EditGroupAdapter adapter = (EditGroupAdapter) rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (number.equals(adapter.getItemAtPosition(i).getNumber())) {
                return i;
            }
        }
        throw new AssertionError("no row for " + number);
    }

    /**
     * Polls until any push in the server state has a subtitle containing the text; optString
     * yields an empty string for a push without one, and a failing read counts as not yet.
     */
    private static void assertPushed(String text) throws InterruptedException {
        AppHost.waitFor("push " + text, () -> {
            try {
                JSONArray pushes = AppHost.state().getJSONArray("pushMessages");
                for (int i = 0; i < pushes.length(); i++) {
                    if (pushes.getJSONObject(i).optString("subtitle").contains(text)) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        });
    }
}
