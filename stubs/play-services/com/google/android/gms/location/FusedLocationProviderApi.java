/*
 * Stand-in for Google Play services (the Play-services app is not on this machine): own code
 * written from the app's calls, with the library's public names. Location comes from the
 * device's own LocationManager (GPS provider).
 */
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class FusedLocationProviderApi {
    FusedLocationProviderApi() {
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        FusedLocationProviderClient.requestGpsUpdates(client.getContext(), request,
                new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        listener.onLocationChanged(location);
                    }
                }, Looper.getMainLooper());
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }
}
