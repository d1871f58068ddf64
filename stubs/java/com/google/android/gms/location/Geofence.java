// Stand-in for Google Play services (its client library needs the Play services app, which no
// machine here has): the members this project calls, done on the device's own LocationManager.
package com.google.android.gms.location;

/**
 * A circle around a point, watched for the device leaving it.
 */
public class Geofence {
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    private final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final int transitionTypes;

    private Geofence(Builder builder) {
        requestId = builder.requestId;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        transitionTypes = builder.transitionTypes;
    }

    public String getRequestId() {
        return requestId;
    }

    public static class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /**
         * Fences here last until removed.
         */
        public Builder setExpirationDuration(long millis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * No checks in this stub; Play services throws when id, region or transitions are unset.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
