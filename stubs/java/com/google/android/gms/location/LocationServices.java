// Stand-in for Google Play services (its client library needs the Play services app, which no
// machine here has): the members this project calls, done on the device's own LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fused location and geofencing, done on the device's android.location.LocationManager (GPS
 * provider): its locations reach the registered PendingIntents as a LocationResult, and leaving a
 * fence's circle reaches them as a GeofencingEvent.
 */
public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void send(PendingIntent pendingIntent, Context context, Intent fillIn) {
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            android.util.Log.e("LocationServices", "PendingIntent canceled", e);
        }
    }

    private abstract static class Listener implements LocationListener {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    public static class FusedLocationProviderApi {
        private final Map<PendingIntent, LocationListener> listeners = new HashMap<>();

        /**
         * Unlike Play services, whose fused provider picks its sources by the request's priority
         * and honours its fastest interval and smallest displacement, this stub takes only the
         * request's interval and listens to the GPS provider alone.
         */
        public synchronized PendingResult<Status> requestLocationUpdates(
                final GoogleApiClient client, LocationRequest request,
                final PendingIntent pendingIntent) {
            removeLocationUpdates(client, pendingIntent);
            LocationListener listener = new Listener() {
                @Override
                public void onLocationChanged(Location location) {
                    send(pendingIntent, client.getContext(), LocationResult.toIntent(location)
                            .putExtra(LocationAvailability.EXTRA_AVAILABLE, true));
                }
            };
            listeners.put(pendingIntent, listener);
            locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    request.getInterval(), 0f, listener, Looper.getMainLooper());
            return new PendingResult<>(Status.SUCCESS);
        }

        public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client,
                                                                        PendingIntent pendingIntent) {
            LocationListener listener = listeners.remove(pendingIntent);
            if (listener != null) {
                locationManager(client).removeUpdates(listener);
            }
            return new PendingResult<>(Status.SUCCESS);
        }

        /**
         * Only the GPS provider's last fix is returned, where Play services gives the fused last
         * location from any source.
         */
        public Location getLastLocation(GoogleApiClient client) {
            return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
    }

    public static class GeofencingApi {
        private final List<Fence> fences = new ArrayList<>();
        private LocationListener listener;

        private static class Fence {
            final Geofence geofence;
            final PendingIntent pendingIntent;
            boolean inside = true;

            Fence(Geofence geofence, PendingIntent pendingIntent) {
                this.geofence = geofence;
                this.pendingIntent = pendingIntent;
            }

            boolean contains(Location location) {
                float[] distance = new float[1];
                Location.distanceBetween(geofence.latitude, geofence.longitude,
                        location.getLatitude(), location.getLongitude(), distance);
                return distance[0] <= geofence.radius;
            }
        }

        /**
         * Only exits are reported here, and at add time only INITIAL_TRIGGER_EXIT is acted on.
         * Play services also delivers enter and dwell transitions and honours
         * INITIAL_TRIGGER_ENTER, and it drops a fence once its expiration passes, which this stub
         * never checks.
         */
        public synchronized PendingResult<Status> addGeofences(final GoogleApiClient client,
                                                               GeofencingRequest request,
                                                               PendingIntent pendingIntent) {
            Location last = FusedLocationApi.getLastLocation(client);
            for (Geofence geofence : request.geofences) {
                Fence fence = new Fence(geofence, pendingIntent);
                fences.add(fence);
                if (last != null && !fence.contains(last)
                        && request.initialTrigger == GeofencingRequest.INITIAL_TRIGGER_EXIT) {
                    check(client.getContext(), fence, last);
                }
            }
            if (listener == null) {
                listener = new Listener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        synchronized (GeofencingApi.this) {
                            for (Fence fence : new ArrayList<>(fences)) {
                                check(client.getContext(), fence, location);
                            }
                        }
                    }
                };
                locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L,
                        0f, listener, Looper.getMainLooper());
            }
            return new PendingResult<>(Status.SUCCESS);
        }

        /**
         * Reports an exit when the location is outside a fence the device was inside.
         */
        private void check(Context context, Fence fence, Location location) {
            boolean inside = fence.contains(location);
            if (fence.inside && !inside && (fence.geofence.transitionTypes
                    & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                send(fence.pendingIntent, context, GeofencingEvent.toIntent(
                        Geofence.GEOFENCE_TRANSITION_EXIT, fence.geofence, location));
            }
            fence.inside = inside;
        }

        public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client,
                                                                  List<String> requestIds) {
            for (Fence fence : new ArrayList<>(fences)) {
                if (requestIds.contains(fence.geofence.getRequestId())) {
                    fences.remove(fence);
                }
            }
            return new PendingResult<>(Status.SUCCESS);
        }
    }
}
