/*
 * Checks that opening the profile screen schedules three reminder alarms, and that opening it a
 * second time adds none. Each alarm is compared with its expected delay and fired through its
 * PendingIntent. It must then post a notification with the reminder text whose tap intent opens
 * the main screen. Notifications are cleared between rounds, so each check reads only the newest
 * one.
 */
package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.ui.activity.MainActivity;
import com.lorvevio.kinfamily.ui.activity.ProfileActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * A20: the profile screen schedules three reminders once; each shows its message when due, and a
 * tap opens the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @Test
    public void threeRemindersOnce() throws Exception {
        Application app = AppHost.start();
        AppHost.verify(app, "4915112345678", "DE");
        Robolectric.buildActivity(ProfileActivity.class).setup();
        // The screen is built twice, so scheduling on each build would show as six alarms instead
        // of three.
        Robolectric.buildActivity(ProfileActivity.class).setup();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(3, alarms.size());
        long now = System.currentTimeMillis();
        long day = 24 * 60 * 60 * 1000L;
        // Expected delays of 2, 14 and 28 days in milliseconds, in the order the alarms are
        // listed.
        long[] due = {2 * day, 14 * day, 28 * day};
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 3; i++) {
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.get(i);
            // Allows 60000 ms of drift between scheduling and this reading of the clock.
            assertEquals(due[i], alarm.triggerAtTime - now, 60000);
            alarm.operation.send();
            AppHost.waitFor("reminder", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
            Notification shown = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals(app.getString(R.string.promp_message),
                    shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            AppHost.assertStarted(MainActivity.class, shadowOf(shown.contentIntent).getSavedIntent());
            // Cleared so that the next round's notification is at index 0.
            notifications.cancelAll();
        }
    }
}
