/*
 * Stand-in for Google Play services (the Play-services app is not on this machine): own code
 * written from the app's calls, with the library's public names. Location comes from the
 * device's own LocationManager (GPS provider).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Context context;
    private final Map<LocationCallback, android.location.LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        listeners.put(callback, listener);
        requestGpsUpdates(context, request, listener, looper);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    /**
     * Only the GPS provider is asked, with fastestInterval as the minimum time, so interval and
     * priority are ignored. The real fused provider picks its sources by priority.
     */
    static void requestGpsUpdates(Context context, LocationRequest request, android.location.LocationListener listener,
            Looper looper) {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(
                LocationManager.GPS_PROVIDER, request.fastestInterval, request.smallestDisplacement, listener,
                looper != null ? looper : Looper.getMainLooper());
    }
}
