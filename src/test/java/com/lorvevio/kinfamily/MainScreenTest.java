/*
 * Checks, in one Robolectric run, that a signed-in main screen starts its background work and that
 * its menu opens the other screens. The app is started and signed in, the contacts permission is
 * granted, and the activity is built through its full setup. The test then waits for the pulse
 * library's connection before it reads the started services and the scheduled alarm, which setup
 * has queued by then. It ends by pressing each toolbar item and matching it to the screen it
 * opens.
 */
package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;

import com.jalbeza.kin.pulselib.PulseHost;
import com.jalbeza.kin.pulselib.PulseManager;
import com.jalbeza.kin.pulselib.internal.location.PulseLocationUpdaterService;
import com.lorvevio.kinfamily.contacts.SyncAlarmReceiver;
import com.lorvevio.kinfamily.contacts.SyncService;
import com.lorvevio.kinfamily.ui.activity.AboutActivity;
import com.lorvevio.kinfamily.ui.activity.AccountActivity;
import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.ui.activity.MainActivity;
import com.lorvevio.kinfamily.ui.activity.NotificationActivity;
import com.lorvevio.kinfamily.ui.activity.UpdateProfileActivity;
import com.lorvevio.kinfamily.ui.fragment.RecentFragment;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A7: the main screen starts the pulse library, the location updater and contact sync with its
 * alarm, shows both lists, and its menu opens the other screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void mainScreenStartsEverythingAndNavigates() throws Exception {
        Application app = AppHost.start();
        AppHost.signIn(app, "4915112345678", "DE", "Anna");
        // The permission is granted before the activity is built, so it is already held when setup
        // runs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Started services are read only after the connection is up, so anything queued on the way
        // there is already in the list.
        PulseHost.waitFor("pulse library", PulseManager::isConnectedToMqttServer);
        Set<String> services = new HashSet<>();
        // getNextStartedService pops one intent per call and returns null once the queue is empty,
        // so the loop drains every started service into the set; order and repeats do not matter.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            services.add(started.getComponent().getClassName());
        }
        assertTrue(services.contains(PulseLocationUpdaterService.class.getName()));
        assertTrue(services.contains(SyncService.class.getName()));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm's PendingIntent is unwrapped to the intent it carries, and that
        // intent's target must be the sync alarm receiver.
        assertEquals(SyncAlarmReceiver.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm()
                .operation).getSavedIntent().getComponent().getClassName());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RecentFragment);
        assertNotNull(main.findViewById(R.id.kin_list));

        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        int[] items = {R.id.action_account, R.id.action_notifications, R.id.action_about, R.id.action_profile};
        Class<?>[] screens = {AccountActivity.class, NotificationActivity.class, AboutActivity.class,
                UpdateProfileActivity.class};
        // The two arrays pair by index, so the first item must open the account screen, the second
        // the notifications screen, and so on; each getNextStartedActivity pops only the activity
        // just started, which keeps the checks apart.
        for (int i = 0; i < items.length; i++) {
            toolbar.getMenu().performIdentifierAction(items[i], 0);
            AppHost.assertStarted(screens[i], shadowOf(main).getNextStartedActivity());
        }
    }
}
