/*
 * Checks the invite screen with four address-book contacts: one is stored kin and one is changed
 * to a national number with no normalized form, which leaves three rows to pick. Selecting all
 * three and pressing the button must start one ACTION_VIEW intent. Its sms: URI lists every picked
 * number in international form, and the invitation text is its body.
 */
package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;

import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.ui.activity.InviteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A14: contacts who are not kin can be picked, and all picked numbers get one SMS invitation.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    @Test
    public void selectedContactsGetOneSms() throws Exception {
        Application app = AppHost.start();
        AppHost.signIn(app, "4915100000001", "DE", "Anna");
        // Ben is stored as kin, so his contact is left out of the list and only three rows remain.
        AppHost.storeKin(app, 2002, "4915100000002");
        AppHost.addContact(app, 1, "Ben", "4915100000002");
        AppHost.addContact(app, 2, "Dora", "4915100000004");
        AppHost.addContact(app, 3, "Eve", "4915100000005");
        // a number the address book holds in national form only, with no normalized form
        AppHost.addContact(app, 4, "Finn", "4915100000006");
        // data1 and data4 are the Data table's number and normalized-number columns; the update
        // keys on contact_id 4 and clears the normalized form.
        ContentValues national = new ContentValues();
        national.put("data1", "0151 00000006");
        national.putNull("data4");
        app.getContentResolver().update(ContactsContract.Data.CONTENT_URI, national, "contact_id=?", new String[] {"4"});
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();

        RecyclerView contacts = (RecyclerView) invite.findViewById(R.id.country_view);
        AppHost.waitFor("contacts", () -> contacts.getAdapter().getItemCount() == 3);
        AppHost.tapRow(contacts, 0);
        AppHost.tapRow(contacts, 1);
        AppHost.tapRow(contacts, 2);
        assertEquals("3 of 3 selected", invite.getSupportActionBar().getSubtitle().toString());
        invite.findViewById(R.id.fab).performClick();
        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The national 0151 00000006 comes out as +49 1510 0000006, formatted the same way as the
        // numbers that were stored in full, and the three are joined by commas in one URI.
        assertEquals("sms:+49 1510 0000004,+49 1510 0000005,+49 1510 0000006", sms.getData().toString());
        assertEquals(app.getString(R.string.invite_message), sms.getStringExtra("sms_body"));
    }
}
