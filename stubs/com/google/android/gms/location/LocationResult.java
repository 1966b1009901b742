// Stand-in for the fused location provider of Google Play services: it hands on to Android's
// own LocationManager (GPS provider), with only the members that this app calls (see README).
package com.google.android.gms.location;

import android.location.Location;

/** LocationManager hands on one fix at a time, so a result holds just that one. */
public class LocationResult {
    private final Location last;

    LocationResult(Location last) { this.last = last; }

    public Location getLastLocation() { return last; }
}
