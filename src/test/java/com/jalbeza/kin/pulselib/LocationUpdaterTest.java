package com.jalbeza.kin.pulselib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.jalbeza.kin.pulselib.internal.location.PulseLocationUpdaterService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * P6: the location updater feeds the device's locations to the sharing conversations.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationUpdaterTest {

    @Test
    public void deviceLocationsReachThePeer() throws Exception {
        Application app = PulseHost.start();
        PulseHost.Events events = new PulseHost.Events();
        Peer peer = new Peer("200", "+15550200");
        ConversationManager manager = PulseManager.initialize(
                PulseHost.ME, app).getConversationManager();
        ServiceController<PulseLocationUpdaterService> service = PulseHost.startLocationUpdater(app);
        // Sharing must not start before the connection exists.
        PulseHost.waitFor("connection", PulseManager::isConnectedToMqttServer);
        // Both end times are 600 s ahead.
        Conversation conversation = PulseHost.joinedBy(peer, events, System.currentTimeMillis() / 1000 + 600);
        manager.startLocationSharingInConversation(conversation, 600);
        peer.await("/100/presence", "WAKEUP");

        // a device location is sent on the next second's update
        simulate(app, service, 48.1372, 11.5756);
        // Advancing simulated time by one second triggers the next update.
        tick(Duration.ofSeconds(1));
        peer.await("/100/data", "48.1372");
        // the startup refresh and the sharing's subscription make one chain of updates, not two
        assertEquals(1, sent(peer, "48.1372"));

        // not watched, updates stop; leaving the geo-fence refreshes the conversation once
        manager.setConversationActivelyViewed(conversation);
        manager.resetActivelyViewedConversation();
        simulate(app, service, 48.1500, 11.5756);
        // 48.1500 is printed as "48.15" in the JSON.
        peer.await("/100/data", "48.15");

        // after a minute without updates the pulses are let go
        tick(Duration.ofSeconds(61));
        peer.await("/100/presence", "SLEEPING");
        // Cleared so the next await matches only messages sent after the restart of the updates.
        peer.received.clear();
        // A distinct start id each time (50, 51) marks a new start command.
        service.withIntent(new Intent(app, PulseLocationUpdaterService.class)).startCommand(0, 50);
        tick(Duration.ofSeconds(1));
        // the first update goes out once the new data pulse has connected
        peer.await("/100/data", "48.15");

        // after a restart, the service's next start brings back the conversations and the pulses
        PulseHost.restartProcess();
        service.withIntent(new Intent(app, PulseLocationUpdaterService.class)).startCommand(0, 51);
        // The manager throws IllegalStateException until the restarted process has brought it
        // back.
        PulseHost.waitFor("revival", () -> {
            try {
                return PulseManager.isConnectedToMqttServer();
            } catch (IllegalStateException notYetRevived) {
                return false;
            }
        });
        // The same conversation comes back, and it is the first one.
        assertEquals(conversation, ConversationManager.getInstance().getConversations().get(0));

        // a destroyed service updates the conversations no more
        service.destroy();
        peer.received.clear();
        tick(Duration.ofSeconds(2));
        // No location message of any kind, so the "lat" key never appears.
        assertEquals(0, sent(peer, "\"lat\""));
    }

    /** The location messages on our data topic that contain the text, once delivery has settled. */
    private static long sent(Peer peer, String text) throws InterruptedException {
        // Real time for the broker to deliver, then one idle of the main looper.
        Thread.sleep(500);
        PulseHost.waitFor("delivery", () -> true);
        return peer.received.stream()
                .filter(m -> m[0].endsWith("/100/data") && m[1].contains(text)).count();
    }

    private static void simulate(Application app, ServiceController<?> service, double lat,
                                 double lon) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Both clocks are set to now, so the fix is a current one.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        PulseHost.waitFor("location", () -> {
            // Start commands are delivered on every check until the new fix arrives.
            PulseHost.deliverStarts(app, service);
            return com.jalbeza.kin.pulselib.internal.location.LocationManager.getInstance()
                    .getCurrentLocationInfo().getLatitude() == lat;
        });
    }

    private static void tick(Duration duration) throws InterruptedException {
        // Only the simulated clock moves; no real time passes.
        ShadowSystemClock.advanceBy(duration);
        PulseHost.waitFor("tick", () -> true);
    }
}
