// Stand-in for Google Play services (its client library needs the Play services app, which no
// machine here has): the members this project calls, done on the device's own LocationManager.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * A fence transition delivered to a PendingIntent, carried in its intent.
 */
public class GeofencingEvent {
    private static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    private static final String EXTRA_FENCE_IDS = "com.google.android.gms.location.EXTRA_FENCE_IDS";
    private static final String EXTRA_LOCATION = "com.google.android.gms.location.EXTRA_LOCATION";

    private final int transition;
    private final List<Geofence> triggeringGeofences = new ArrayList<>();
    private final Location triggeringLocation;

    private GeofencingEvent(Intent intent) {
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        for (String id : intent.getStringArrayExtra(EXTRA_FENCE_IDS)) {
            triggeringGeofences.add(new Geofence.Builder().setRequestId(id).build());
        }
        triggeringLocation = intent.getParcelableExtra(EXTRA_LOCATION);
    }

    /**
     * Null when the intent carries no fence transition.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TRANSITION) ? new GeofencingEvent(intent) : null;
    }

    static Intent toIntent(int transition, Geofence geofence, Location location) {
        return new Intent().putExtra(EXTRA_TRANSITION, transition)
                .putExtra(EXTRA_FENCE_IDS, new String[] {geofence.getRequestId()})
                .putExtra(EXTRA_LOCATION, location);
    }

    /**
     * Fences are watched on the device itself, so there is never an error to report.
     */
    public boolean hasError() {
        return false;
    }

    public int getErrorCode() {
        return 0;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
