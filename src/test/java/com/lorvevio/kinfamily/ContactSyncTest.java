/*
 * Drives the contact sync end to end: a signed-in user, two more users registered on the server
 * and three address-book entries. The recorded SyncService starts are then delivered, and the test
 * waits on the object store, the main screen's share button and the server's push log. A second
 * round marks one account deleted and starts the service again. A last step drains the
 * started-service queue, so only a start caused by a new contact can be read.
 */
package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.Button;

import com.lorvevio.kinfamily.contacts.SyncService;
import com.lorvevio.kinfamily.dao.Phone;
import com.lorvevio.kinfamily.dao.Phone_;
import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.ui.activity.MainActivity;

import io.objectbox.Box;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A9: the device's contacts are synced; members become stored kin, a deleted member goes, the
 * first sync tells the kin, and the maps list hears of it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {

    @Test
    public void contactsBecomeKin() throws Exception {
        Application app = AppHost.start();
        AppHost.signIn(app, "4915100000001", "DE", "Anna");
        AppHost.registerUser("ben-device", "4915100000002", "DE", "Ben");
        JSONObject cleo = AppHost.registerUser("cleo-device", "4915100000003", "DE", "Cleo");
        AppHost.addContact(app, 1, "Ben", "4915100000002");
        AppHost.addContact(app, 2, "Cleo", "4915100000003");
        // The third number was never registered, so only two of the three contacts can turn into
        // kin, which is why the store is later expected to hold two rows.
        AppHost.addContact(app, 3, "Dora", "4915100000004");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        AppHost.deliverStarts(app, SyncService.class);
        Box<Phone> kin = app.getBoxStore().boxFor(Phone.class);
        AppHost.waitFor("kin stored", () -> kin.query().build().find().size() == 2);
        // get(0) cannot fail here, since the wait above already saw two rows; the query picks the
        // row with this normalized number.
        Phone ben = kin.query().equal(Phone_.normalizedNumber, "4915100000002").build().find().get(0);
        assertEquals("Ben", ben.getMemberName().trim());
        assertEquals(Integer.valueOf(1), ben.getIsMember());
        // The main activity checked is the one built before the sync ran, so the sync has to reach
        // an already open screen to change the share button's text.
        AppHost.waitFor("maps list told", () -> "Create My Family Map".equals(
                ((Button) main.findViewById(R.id.btn_share)).getText().toString()));
        // Any exception, such as the state not yet holding pushMessages, counts as not done
        // instead of ending the wait.
        AppHost.waitFor("sync push", () -> {
            try {
                return AppHost.state().getJSONArray("pushMessages").length() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        JSONObject push = AppHost.state().getJSONArray("pushMessages").getJSONObject(0);
        assertEquals("sync_push", push.getJSONObject("extra").getString("sync_push"));
        assertEquals("kin", push.getString("body"));
        // contactIdMno holds one entry per kin found, two here.
        assertEquals(2, push.getJSONObject("contactIdMno").length());

        // Cleo leaves Kin: the next sync drops her
        AppHost.call("account/markaccountdeleted", new JSONObject().put("mno", "4915100000003")
                .put("token", cleo.getString("token")));
        // Unlike the first round, this sync is started by the test before it is handed over, and
        // the store should shrink to the one remaining member's number.
        app.startService(new android.content.Intent(app, SyncService.class));
        AppHost.deliverStarts(app, SyncService.class);
        AppHost.waitFor("kin removed", () -> kin.query().build().find().size() == 1);
        List<Phone> left = kin.query().build().find();
        assertEquals("4915100000002", left.get(0).getNormalizedNumber());

        // a change to the address book starts a sync by itself
        while (shadowOf(app).getNextStartedService() != null) {
            // what was started before
        }
        // The queue was emptied just before, so the only started service left to read comes from
        // adding this contact.
        AppHost.addContact(app, 4, "Eve", "4915100000005");
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
