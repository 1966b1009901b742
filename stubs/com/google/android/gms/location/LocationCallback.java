// Stand-in for the fused location provider of Google Play services: it hands on to Android's
// own LocationManager (GPS provider), with only the members that this app calls (see README).
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {}
}
