/*
 * Covers push token registration and the routing of incoming pushes by their data keys. After
 * sign-in, the token service's start is delivered, and the test waits until the server holds the
 * current instance token. One messaging service then receives three pushes in turn: a sync push
 * naming a contact's number, a delete push naming a stored kin's contact id, and a plain
 * title-and-subtitle push. The count of posted notifications grows from one to two across them.
 */
package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.jalbeza.kin.pulselib.PulseHost;
import com.jalbeza.kin.pulselib.PulseManager;
import com.lorvevio.kinfamily.contacts.SyncService;
import com.lorvevio.kinfamily.dao.Phone;
import com.lorvevio.kinfamily.fcm.FCMIDService;
import com.lorvevio.kinfamily.fcm.FCMMessagingService;
import com.lorvevio.kinfamily.ui.activity.Application;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A19: the push token is registered; pushes are routed by their data, and any push sets up the
 * pulse library.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    @Test
    public void pushesAreRouted() throws Exception {
        Application app = AppHost.start();
        AppHost.signIn(app, "4915100000001", "DE", "Anna");
        AppHost.deliverStarts(app, FCMIDService.class);
        // State reads can throw until the registration exists; returning false keeps the wait
        // going.
        AppHost.waitFor("token registered", () -> {
            try {
                JSONObject registration = AppHost.state().getJSONArray("pushRegistrations").getJSONObject(0);
                return FirebaseInstanceId.getInstance().getToken().equals(registration.getString("deviceToken"));
            } catch (Exception e) {
                return false;
            }
        });

        // The contact's number matches the sync push, so the join notice can use the contact's
        // name.
        AppHost.addContact(app, 1, "Ben", "4915100000002");
        AppHost.storeKin(app, 2003, "4915100000003");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        service.onMessageReceived(push("sync_push", "Number", "4915100000002"));
        AppHost.waitFor("new friend", () -> shadowOf(notifications).size() == 1);
        assertEquals("'Ben' has just joined", text(shadowOf(notifications).getAllNotifications().get(0)));
        assertStartedSync(app);
        // A push also sets up the pulse library, seen here as a connection to the server.
        PulseHost.waitFor("pulse library", PulseManager::isConnectedToMqttServer);

        // Removes the stored kin with contact id 2003, after which the phone box must be empty.
        service.onMessageReceived(push("delete_push", "ContactId", "2003"));
        assertEquals(0, app.getBoxStore().boxFor(Phone.class).query().build().find().size());
        assertStartedSync(app);

        Map<String, String> data = new HashMap<>();
        data.put("title", "Hikers");
        data.put("subtitle", "Ben added you to group map");
        service.onMessageReceived(new RemoteMessage("push-host", data));
        // Two notifications, the earlier join notice and this one; the new one is found by its
        // text, so their order is not relied on.
        assertEquals(2, shadowOf(notifications).size());
        assertTrue(shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "Ben added you to group map".equals(text(n))));
    }

    /**
     * Builds a push whose data holds the kind as both key and value, plus one key naming its
     * subject: push("delete_push", "ContactId", "2003") gives {delete_push=delete_push,
     * ContactId=2003}.
     */
    private static RemoteMessage push(String kind, String key, String value) {
        Map<String, String> data = new HashMap<>();
        data.put(kind, kind);
        data.put(key, value);
        return new RemoteMessage("push-host", data);
    }

    private static String text(Notification notification) {
        // A notification without the extra text throws here, which fails the test.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Pops started services until one targets the sync service, skipping other starts queued
     * before it; a queue drained without one fails the assertion. Popped intents are consumed, so
     * the second check sees only starts made after the first.
     */
    private static void assertStartedSync(Application app) {
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !SyncService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertTrue(started != null);
    }
}
