package app.ble;

import android.content.Context;
import android.os.Looper;

import app.location.LocationHelper;
import app.location.LocationPlaceholder;
import app.location.LocationUpdateCallback;
import app.permissions.PermissionChecker;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.tallevex.tippy.ble.AppForegroundService;

import org.greenrobot.eventbus.EventBus;

import java.util.Objects;

/**
 * Callback for the last location request of a LocationStartTask.
 */
public final class LocationRequestCallback implements LocationHelper.Callback {
    public final LocationStartTask task;

    public LocationRequestCallback(LocationStartTask task) {
        this.task = task;
    }

    // Only 102 (no last location known) starts continuous updates; 100 and 101, sent for the
    // failure cases, do nothing here.
    @Override
    public void onResult(int resultCode) {
        if (resultCode == 102) {
            LocationHelper instance = LocationHelper.instance;
            AppForegroundService appService = task.service;
            Context serviceContext = appService.serviceContext;
            FusedLocationProviderClient locationClient = appService.createLocationClient();
            Objects.requireNonNull(instance);
            // Permission and location state are checked again because they may have changed
            // before this result arrived.
            if (LocationHelper.hasLocationPermission(serviceContext)) {
                if (!PermissionChecker.isLocationEnabled(serviceContext)) {
                    EventBus.getDefault().post(new LocationPlaceholder());
                } else {
                    LocationCallback previousCallback = instance.locationCallback;
                    if (previousCallback != null) {
                        locationClient.removeLocationUpdates(previousCallback);
                    }
                    // instance keeps a single current callback.
                    instance.locationCallback = new LocationUpdateCallback(instance);
                    LocationRequest request = LocationRequest.create()
                            .setInterval(1000L)
                            .setFastestInterval(1000L)
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    // Called on the main thread (the last location listener), whose looper
                    // receives the updates.
                    locationClient.requestLocationUpdates(request, instance.locationCallback, Looper.myLooper());
                }
            }
        }
    }
}
