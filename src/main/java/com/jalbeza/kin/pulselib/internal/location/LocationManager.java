/*
 * Keeps the latest LocationInfo in a process-wide singleton and, from a background Runnable,
 * pushes it to a registered ConversationManager about once per second. A separate static path
 * hands out coordinates that drift by a fixed step on each latitude read.
 */
package com.jalbeza.kin.pulselib.internal.location;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jalbeza.kin.pulselib.ConversationManager;
import com.jalbeza.kin.pulselib.LocationInfo;
import com.jalbeza.kin.pulselib.internal.util.LogFactory;
import com.jalbeza.kin.pulselib.internal.util.PulseLogger;

import java.util.concurrent.atomic.AtomicReference;

public class LocationManager {
    private final PulseLogger Log = LogFactory.getLogger("LocationManager");

    /**
     * Pause in milliseconds between two pushes made by LocationUpdater.
     */
    private static final int LOCATION_UPDATE_FREQUENCY_MS = 1000;

    private static double startLat = 37.3316958;
    private static double startLon = -122.0285797;
    /**
     * Both start at the fixed start point; only getCurrentLat changes movingLat, and nothing in
     * this class changes movingLon.
     */
    private static double movingLat = startLat;
    private static double movingLon = startLon;

    private static LocationManager instance = null;
    /**
     * The AtomicReference lets the updater thread read a location that other threads replace,
     * without a lock.
     */
    private AtomicReference<LocationInfo> currentLocation = new AtomicReference<>();
    private LocationManager() {
        // TODO: Fix this, initialize with invalid location state
        LocationInfo li = new LocationInfo();
        li.setLatitude(0.0);
        li.setLongitude(0.0);
        li.setAltitude(0.0);

        currentLocation.set(li);
    }
    private @Nullable ConversationManager conversationManager;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized LocationManager getInstance() {
        if (null == instance){
            instance = new LocationManager();
        }
        return instance;
    }

    public void setConversationManager(@NonNull ConversationManager cm){
        conversationManager = cm;
    }

    public LocationInfo getCurrentLocationInfo() {
        return currentLocation.get();
    }

    void setCurrentLocationInfo(LocationInfo locationInfo) {
        currentLocation.set(locationInfo);
    }

    /**
     * Each call adds 0.00001 before returning, so three calls from the start give 37.3317258.
     */
    public static double getCurrentLat() {
        movingLat = movingLat + 0.00001;
        return movingLat;
    }

    public static double getCurrentLon() {
        return movingLon;
    }

    /**
     * Each pass with a manager set sends the current location and then sleeps; the
     * InterruptedException from that sleep is the only way out of the loop.
     */
    private class LocationUpdater implements Runnable {
        @Override
        public void run() {
            Log.debug("LocationUpdater thread started");
            try {
                while (true) {
                    if (conversationManager != null) {
                        // TODO: something more efficient
                        conversationManager.updateConversationsWithLocationInfo(getCurrentLocationInfo());
                        Thread.sleep(LOCATION_UPDATE_FREQUENCY_MS);
                    }
                }
            }
            catch (InterruptedException ie){
                Log.debug("LocationUpdater thread interrupted, exiting");
            }

            Log.debug("LocationUpdater thread ending");
        }
    }

}
