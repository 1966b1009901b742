// Stand-in for the fused location provider of Google Play services: it hands on to Android's
// own LocationManager (GPS provider), with only the members that this app calls (see README).
package com.google.android.gms.location;

public class LocationRequest {
    final long intervalMillis;

    private LocationRequest(long intervalMillis) { this.intervalMillis = intervalMillis; }

    public static class Builder {
        private final long intervalMillis;

        /** The priority is not used: the GPS provider always gives its most accurate fixes. */
        public Builder(int priority, long intervalMillis) { this.intervalMillis = intervalMillis; }

        /** LocationManager takes one interval, the request's, so fixes come no faster than that. */
        public Builder setMinUpdateIntervalMillis(long millis) { return this; }

        public LocationRequest build() { return new LocationRequest(intervalMillis); }
    }
}
