package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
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
        AppHost.storeKin(app, 2002, "4915100000002");
        AppHost.addContact(app, 1, "Ben", "4915100000002");
        AppHost.addContact(app, 2, "Dora", "4915100000004");
        AppHost.addContact(app, 3, "Eve", "4915100000005");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();

        RecyclerView contacts = (RecyclerView) invite.findViewById(R.id.country_view);
        AppHost.waitFor("contacts", () -> contacts.getAdapter().getItemCount() == 2);
        AppHost.tapRow(contacts, 0);
        AppHost.tapRow(contacts, 1);
        assertEquals("2 of 2 selected", invite.getSupportActionBar().getSubtitle().toString());
        invite.findViewById(R.id.fab).performClick();
        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:+49 1510 0000004,+49 1510 0000005", sms.getData().toString());
        assertEquals(app.getString(R.string.invite_message), sms.getStringExtra("sms_body"));
    }
}
