/*
 * Receives the last known location. A null location sends result code 102 to the callback.
 * Otherwise the location is stored on the foreground service, the service's pending-request flag
 * is cleared, and the location is added to the service's recent list, which is kept to three
 * entries.
 */
package app.location;

import android.location.Location;

import app.ble.LocationRequestCallback;

import com.google.android.gms.tasks.OnSuccessListener;

import com.tallevex.tippy.ble.AppForegroundService;

public final class LastLocationListener implements OnSuccessListener<Location> {
    public final LocationHelper.Callback callback;

    public LastLocationListener(LocationHelper.Callback callback) {
        this.callback = callback;
    }

    @Override
    public final void onSuccess(Location location) {
        if (location == null) {
            // On this path locationRequested is left unchanged.
            callback.onResult(102);
        } else {
            // The cast requires the callback to be a LocationRequestCallback; any other Callback
            // type throws ClassCastException once a location arrives.
            LocationRequestCallback requestCallback = (LocationRequestCallback) callback;
            requestCallback.task.service.lastLocation = location;
            AppForegroundService service = requestCallback.task.service;
            service.locationRequested = false;
            service.recentLocations.add(service.lastLocation);
            // Keep only the three most recent locations
            if (requestCallback.task.service.recentLocations.size() > 3) {
                // Example: with three entries, a fourth add makes the size 4, so the oldest entry
                // is removed, leaving 3.
                requestCallback.task.service.recentLocations.removeFirst();
            }
        }
    }
}
