/*
 * Robolectric test that turns the pulse library's debug notifications on, waits for the location
 * updater to post one about location, then turns them off and checks that unsubscribing posts
 * nothing more. The settle helper gives the service's threads time before notifications are
 * counted.
 */
package com.jalbeza.kin.pulselib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.jalbeza.kin.pulselib.internal.location.PulseLocationUpdaterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * P7: with debug notifications on, the location updater's messages show as notifications.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DebugNotificationsTest {

    @Test
    public void debugMessagesShowOnlyWhenEnabled() throws Exception {
        Application app = PulseHost.start();
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PulseManager.initialize(new Participant("100", "+15550100"), app);

        // Enabled before the updater starts, so its first messages already show.
        PulseManager.setDebugNotificationsEnabled(true);
        PulseHost.startLocationUpdater(app);
        PulseHost.waitFor("debug notification",
                () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification first = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(shadowOf(first).getContentText().toString().contains("location"));

        PulseManager.setDebugNotificationsEnabled(false);
        settle();
        // Baseline taken after settling, so a late notification from the enabled phase is not
        // counted against the disabled one.
        int shown = shadowOf(notifications).size();
        // This unsubscribe would post a debug message if notifications were still on.
        PulseLocationUpdaterService.unsubscribeForLocationUpdates("disabled");
        settle();
        assertEquals(shown, shadowOf(notifications).size());
    }

    /** Lets what the service's threads are doing finish. */
    private static void settle() throws InterruptedException {
        // Gives the service's background threads 300 ms to run before the count is read.
        Thread.sleep(300);
        PulseHost.waitFor("idle", () -> true);
    }
}
