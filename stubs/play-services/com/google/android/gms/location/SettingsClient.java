/*
 * Stand-in for Google Play services (the Play-services app is not on this machine): own code
 * written from the app's calls, with the library's public names. Location comes from the
 * device's own LocationManager (GPS provider).
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * The settings are met when the device's GPS provider is on; otherwise the status is
 * RESOLUTION_REQUIRED, whose resolution opens the device's location settings.
 */
public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        TaskCompletionSource<LocationSettingsResponse> source = new TaskCompletionSource<>();
        LocationSettingsResult result = check(context);
        if (result.getStatus().isSuccess()) {
            source.setResult(new LocationSettingsResponse());
        } else {
            source.setException(new ResolvableApiException(result.getStatus()));
        }
        return source.getTask();
    }

    static LocationSettingsResult check(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsOn = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (gpsOn) {
            return new LocationSettingsResult(new Status(CommonStatusCodes.SUCCESS), new LocationSettingsStates(true));
        }
        PendingIntent resolution = PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        return new LocationSettingsResult(new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location settings are not satisfied", resolution),
                new LocationSettingsStates(false));
    }
}
