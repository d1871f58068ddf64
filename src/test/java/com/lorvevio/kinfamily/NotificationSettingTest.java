/*
 * Checks that turning the notification switch off is stored locally, sent to the test server, and
 * then obeyed by incoming pushes. The switch starts checked, and one click turns it off. The
 * stored setting is read with a default of true, so only an explicit write of false passes. The
 * test waits until the server's first user shows the flag off, then delivers a title-and-subtitle
 * push to the messaging service and expects no notification to be posted.
 */
package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.lorvevio.kinfamily.fcm.FCMMessagingService;

import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.ui.activity.NotificationActivity;
import com.lorvevio.kinfamily.utils.AppPreferences;
import com.lorvevio.kinfamily.utils.Constants;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A17: the switch keeps the notification setting and tells the server; pushes obey it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingTest {

    @Test
    public void switchOffIsKeptAndSent() throws Exception {
        Application app = AppHost.start();
        AppHost.signIn(app, "4915100000001", "DE", "Anna");
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        SwitchCompat notifications = (SwitchCompat) screen.findViewById(R.id.switch_notification);
        assertTrue(notifications.isChecked());

        notifications.performClick();
        assertFalse(AppPreferences.getInstance(app).getBoolean(Constants.NOTIFICATION_SWITCH, true));
        // Reading the server state may throw while the update is still pending; returning false
        // then lets waitFor try again.
        AppHost.waitFor("server told", () -> {
            try {
                return "off".equals(AppHost.state().getJSONArray("users").getJSONObject(0)
                        .optString("notificationFlag"));
            } catch (Exception e) {
                return false;
            }
        });

        // pushes no longer show
        Map<String, String> data = new HashMap<>();
        data.put("title", "Hikers");
        data.put("subtitle", "Ben added you to group map");
        Robolectric.buildService(FCMMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("push-host", data));
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the switch off, the push must post nothing.
        assertEquals(0, shadowOf(notificationManager).size());
    }
}
