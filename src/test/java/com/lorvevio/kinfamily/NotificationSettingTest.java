package com.lorvevio.kinfamily;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SwitchCompat;

import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.ui.activity.NotificationActivity;
import com.lorvevio.kinfamily.utils.AppPreferences;
import com.lorvevio.kinfamily.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A17: the switch keeps the notification setting and tells the server.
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
        AppHost.waitFor("server told", () -> {
            try {
                return "off".equals(AppHost.state().getJSONArray("users").getJSONObject(0)
                        .optString("notificationFlag"));
            } catch (Exception e) {
                return false;
            }
        });
    }
}
