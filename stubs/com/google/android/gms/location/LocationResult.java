// Stand-in for the fused location provider of Google Play services: it hands on to Android's
// own LocationManager (GPS provider), with only the members that this app calls (see README).
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) { this.locations = locations; }

    /** The newest fix, or null when there is none. */
    public Location getLastLocation() { return locations.isEmpty() ? null : locations.get(locations.size() - 1); }
}
