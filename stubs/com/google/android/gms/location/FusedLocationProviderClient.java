// Stand-in for the fused location provider of Google Play services: it hands on to Android's
// own LocationManager (GPS provider), with only the members that this app calls (see README).
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager lm;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Throws SecurityException without the location permission, as LocationManager does. */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener l = loc -> callback.onLocationResult(new LocationResult(loc));
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, l, looper);
        listeners.put(callback, l);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener l = listeners.remove(callback);
        if (l != null) lm.removeUpdates(l);
    }
}
