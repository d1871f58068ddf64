/*
 * Checks that the contact sync copes with more contacts than fit in one batch. A signed-in user is
 * given 150 phone contacts, the first and last of which belong to registered users. The sync
 * service is started, and the test waits until both kin rows are stored and the sync's end time is
 * recorded. It then checks that the in-progress flag is cleared and the last contact is stored
 * once.
 */
package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.lorvevio.kinfamily.contacts.SyncService;
import com.lorvevio.kinfamily.dao.Phone;
import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.utils.AppPreferences;
import com.lorvevio.kinfamily.utils.Constants;

import io.objectbox.Box;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * More than a batch of contacts is synced in batches of 100, and the members of every batch are
 * stored.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncBatchTest {

    @Test
    public void everyBatchIsSynced() throws Exception {
        Application app = AppHost.start();
        AppHost.signIn(app, "4915100000001", "DE", "Anna");
        for (int i = 0; i < 150; i++) {
            // Contact ids run from 10 to 159 and numbers from 4915200000000 to 4915200000149, so
            // the index is the number's last three digits.
            AppHost.addContact(app, 10 + i, String.format("Contact %03d", i), String.format("4915200000%03d", i));
        }
        // Only the first added contact (index 0) and the last (index 149) are registered users, so
        // two stored rows mean both were found.
        AppHost.registerUser("first-device", "4915200000000", "DE", "First");
        AppHost.registerUser("last-device", "4915200000149", "DE", "Last");
        // The service reads the phone's contacts, so it needs this permission granted first.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);

        app.startService(new Intent(app, SyncService.class));
        AppHost.deliverStarts(app, SyncService.class);
        Box<Phone> kin = app.getBoxStore().boxFor(Phone.class);
        AppHost.waitFor("both batches", () -> kin.query().build().find().size() == 2);
        AppHost.waitFor("sync done", () -> AppPreferences.getInstance(app)
                .getLong(Constants.LAST_CONTACTS_SYNC_TIME, 0) > 0);
        // The default is true, so this passes only once a false has actually been stored.
        assertTrue(!AppPreferences.getInstance(app).getBoolean(Constants.IS_SYNC_IN_PROGRESS, true));
        // Exactly one row for the last number shows it was not stored twice across batches.
        assertEquals(1, kin.query().equal(com.lorvevio.kinfamily.dao.Phone_.normalizedNumber, "4915200000149")
                .build().find().size());
    }
}
