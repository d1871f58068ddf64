/*
 * Shows the main screen's kin tab with one registered user and one unregistered contact in the
 * address book. The list first shows both contacts; the delivered first sync then marks the
 * registered one as kin at the top. That row gets the Kin label and a last-seen text taken from
 * the preference written beforehand. Tapping the other contact starts the invite screen, and
 * tapping the kin starts the map with a conversation holding that user's okid.
 */
package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalbeza.kin.pulselib.Conversation;
import com.jalbeza.kin.pulselib.ConversationManager;
import com.lorvevio.kinfamily.contacts.Contact;
import com.lorvevio.kinfamily.contacts.SyncService;
import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.ui.activity.InviteActivity;
import com.lorvevio.kinfamily.ui.activity.MainActivity;
import com.lorvevio.kinfamily.ui.activity.MapActivity;
import com.lorvevio.kinfamily.ui.adapter.ContactsListAdapter;
import com.lorvevio.kinfamily.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A10: the kin list shows the device's contacts, kin first and marked as the first sync finds
 * them; kin open a one-to-one map, the others an invitation.
 */
@RunWith(RobolectricTestRunner.class)
public class KinListTest {

    @Test
    public void kinOpensMapOthersInvite() throws Exception {
        Application app = AppHost.start();
        AppHost.signIn(app, "4915100000001", "DE", "Anna");
        String ben = AppHost.registerUser("ben-device", "4915100000002", "DE", "Ben").getString("okid");
        // The preference key is last_seen followed by the okid; five minutes back gives last seen
        // 5 minutes ago in the row.
        AppPreferences.getInstance(app).putLong("last_seen" + ben, System.currentTimeMillis() - 5 * 60 * 1000);
        AppHost.addContact(app, 1, "Dora", "4915100000004");
        // Ben is added after Dora, so finding him at position 0 later shows that kin are sorted
        // first.
        AppHost.addContact(app, 2, "Ben", "4915100000002");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        RecyclerView kin = (RecyclerView) main.findViewById(R.id.kin_list);
        assertEquals(View.VISIBLE, kin.getVisibility());
        AppHost.waitFor("contacts", () -> kin.getAdapter().getItemCount() == 2);
        AppHost.deliverStarts(app, SyncService.class); // the first sync, with the screen showing
        AppHost.waitFor("kin marked", () -> ((ContactsListAdapter) kin.getAdapter()).getValueAt(0)
                .getContactType() == Contact.ContactType.CONTACT_KIN);
        AppHost.tapRow(kin, 1); // lays the rows out; Dora is no kin
        AppHost.assertStarted(InviteActivity.class, shadowOf(main).getNextStartedActivity());
        View first = kin.getLayoutManager().findViewByPosition(0);
        assertEquals("Ben", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Kin", ((TextView) first.findViewById(R.id.txt_type)).getText().toString());
        assertEquals("last seen 5 minutes ago",
                ((TextView) first.findViewById(android.R.id.text2)).getText().toString());

        // The kin row opens a map whose actively viewed conversation lists ben's okid among its
        // participants.
        AppHost.tapRow(kin, 0);
        AppHost.assertStarted(MapActivity.class, shadowOf(main).getNextStartedActivity());
        Conversation viewed = ConversationManager.getInitializedInstance().getActivelyViewedConversation();
        assertTrue(viewed.getParticipantStatusMap().containsKey(ben));
    }
}
