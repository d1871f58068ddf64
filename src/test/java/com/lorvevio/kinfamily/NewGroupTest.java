/*
 * Follows group creation from the main screen's new-group button, through member selection and
 * naming, to the opened map. Each activity is built from the intent that the previous one started.
 * Results are handed back by hand through receiveResult, innermost screen first. Last, the test
 * checks that the main screen opened the map for the new, named group.
 */
package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.jalbeza.kin.pulselib.Conversation;
import com.jalbeza.kin.pulselib.ConversationManager;
import com.jalbeza.kin.pulselib.ConversationType;
import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.ui.activity.CreateGroupActivity;
import com.lorvevio.kinfamily.ui.activity.GroupMemberSelectActivity;
import com.lorvevio.kinfamily.ui.activity.MainActivity;
import com.lorvevio.kinfamily.ui.activity.MapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A12, plain groups: the main screen's button leads through the kin selection to a named group,
 * whose map opens.
 */
@RunWith(RobolectricTestRunner.class)
public class NewGroupTest {

    @Test
    public void groupFromMainScreenOpensItsMap() throws Exception {
        Application app = AppHost.start();
        AppHost.signIn(app, "4915100000001", "DE", "Anna");
        // The kin and the contact share a number, so the selection screen finds exactly one kin to
        // list.
        AppHost.storeKin(app, 2002, "4915100000002");
        AppHost.addContact(app, 1, "Ben", "4915100000002");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.btn_new_group).performClick();
        Intent selecting = shadowOf(main).getNextStartedActivity();
        AppHost.assertStarted(GroupMemberSelectActivity.class, selecting);
        GroupMemberSelectActivity select = Robolectric.buildActivity(GroupMemberSelectActivity.class, selecting)
                .setup().get();
        RecyclerView kin = (RecyclerView) select.findViewById(R.id.country_view);
        // The kin list fills asynchronously, so the test waits until its one row is there before
        // tapping it.
        AppHost.waitFor("kin", () -> kin.getAdapter().getItemCount() == 1);
        AppHost.tapRow(kin, 0);
        select.findViewById(R.id.fab).performClick();
        Intent creating = shadowOf(select).getNextStartedActivity();
        CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class, creating).setup().get();
        ((EditText) create.findViewById(R.id.txt_name)).setText("Hikers");
        create.findViewById(R.id.fab).performClick();

        // The order follows the nesting of the screens: the naming screen returns to the selection
        // screen, which then returns to the main screen.
        shadowOf(select).receiveResult(creating, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        shadowOf(main).receiveResult(selecting, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        AppHost.assertStarted(MapActivity.class, shadowOf(main).getNextStartedActivity());
        ConversationManager manager = ConversationManager.getInitializedInstance();
        // The new group is the conversation that the main screen marked as viewed before it opened
        // the map.
        Conversation group = manager.getActivelyViewedConversation();
        assertEquals(ConversationType.CONVERSATION_TYPE_GROUP, group.getConversationType());
        assertEquals("Hikers", manager.getGroupConversationInfo(group).getName());
    }
}
