/*
 * Takes the maps list on the main screen from empty, to filled, to filtered, to one deletion. With
 * nothing stored, the empty layout shows and the button offers to tell friends. After kin is
 * stored and a one-to-one and a group conversation are created, the test waits for a presence
 * event and cycles the activity so the list redraws with both maps. Search then narrows the list
 * to the group, which is long-pressed and deleted through the action mode and a confirming dialog.
 * Destroying the screen must unregister the fragment from the event bus.
 */
package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalbeza.kin.pulselib.ConversationManager;
import com.jalbeza.kin.pulselib.ConversationType;
import com.jalbeza.kin.pulselib.Participant;
import com.jalbeza.kin.pulselib.PulseHost;
import com.jalbeza.kin.pulselib.events.PresenceChangeEvent;
import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.ui.activity.MainActivity;
import com.lorvevio.kinfamily.ui.fragment.RecentFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A8: the maps list: its empty state, the maps with their subtitles, search, and deleting the
 * map long-pressed in the search's results.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsListTest {

    @Test
    public void listSearchAndDeleteMaps() throws Exception {
        Application app = AppHost.start();
        AppHost.signIn(app, "4915112345678", "DE", "Anna");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        View empty = main.findViewById(R.id.no_data_layout);
        Button share = (Button) main.findViewById(R.id.btn_share);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Tell Your Friends About Kin", share.getText().toString());

        // with kin stored, the empty list offers a family map instead
        AppHost.storeKin(app, 1002, "4915100000002");
        // The event recorder is created before the conversations, so it catches the presence
        // events their creation sets off.
        PulseHost.Events events = new PulseHost.Events();
        ConversationManager manager = ConversationManager.getInitializedInstance();
        Participant me = manager.getOwnerParticipant();
        manager.createOneToOneConversation(me, new Participant("1002", "4915100000002"));
        manager.createGroupConversation("Hikers", me, Collections.singletonList(new Participant("1003", "4915100000003")));
        // the group's pulse announces us once connected, which redraws the list (and its search)
        AppHost.waitFor("presence", () -> !events.of(PresenceChangeEvent.class).isEmpty());
        // Pausing and resuming rebuilds the list from the conversations now stored.
        controller.pause().resume();
        assertEquals("Create My Family Map", share.getText().toString());
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerview);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Two maps, the one-to-one and the group; with no one sharing, each subtitle reads the
        // no-one-live text.
        assertEquals(2, list.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame binds the rows
        for (int i = 0; i < 2; i++) {
            assertEquals(app.getString(R.string.no_one_live), ((TextView) list.getLayoutManager()
                    .findViewByPosition(i).findViewById(android.R.id.text2)).getText().toString());
        }

        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // the list takes the names to search from the rows it has drawn, so a frame passes first
        AppHost.waitFor("filter", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Clearing the query first makes the next setQuery a change, so the filter runs again
            // on each retry; "hik" matches only the group named "Hikers", which leaves one row.
            search.setQuery("", false);
            search.setQuery("hik", false);
            shadowOf(Looper.getMainLooper()).idle();
            return list.getAdapter().getItemCount() == 1;
        });
        // the one row found is the one pressed and deleted
        AppHost.longPressRow(list, 0);
        RecentFragment recent = (RecentFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The action mode is held in a private field and read by reflection; its title counts the
        // selected rows, here "1".
        Field mode = RecentFragment.class.getDeclaredField("mActionMode");
        mode.setAccessible(true);
        ActionMode actionMode = (ActionMode) mode.get(recent);
        assertEquals("1", actionMode.getTitle().toString());
        // Delete opens a confirming dialog, and its positive button carries out the deletion.
        actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The deletion completes in the manager asynchronously, so the wait lasts until one
        // conversation remains, and that one must be the one-to-one.
        AppHost.waitFor("deleted", () -> manager.getConversations().size() == 1);
        assertEquals(ConversationType.CONVERSATION_TYPE_1_TO_1, manager.getConversations().get(0).getConversationType());

        // a closed main screen hears no more of the library's events
        controller.pause().stop().destroy();
        // After destroy, the fragment must no longer be registered on the default event bus.
        assertFalse(EventBus.getDefault().isRegistered(recent));
    }
}
