package app.ble;

import app.location.LastLocationListener;
import app.location.LocationHelper;
import app.location.LocationPlaceholder;
import app.permissions.PermissionChecker;

import com.tallevex.tippy.ble.AppForegroundService;
import com.google.android.gms.location.FusedLocationProviderClient;

import org.greenrobot.eventbus.EventBus;

import java.util.Objects;
import java.util.TimerTask;

/**
 * Scheduled repeatedly by the alarm; only the first run does any work.
 */
public class LocationStartTask extends TimerTask {
    public final AppForegroundService service;

    @Override
    public void run() {
        // The flag is set and never cleared here, so later timer ticks return at once.
        if (!this.service.locationRequested) {
            this.service.locationRequested = true;

            // callback for get last location request
            final LocationHelper.Callback getLastFixDelegate = new LocationRequestCallback(this);

            LocationHelper instance = LocationHelper.instance;

            FusedLocationProviderClient locationClient = this.service.createLocationClient();
            Objects.requireNonNull(instance);
            // Order matters: no permission gives 101; location turned off posts a placeholder and
            // gives 100; otherwise the last-location task runs.
            if (!LocationHelper.hasLocationPermission(this.service)) {
                getLastFixDelegate.onResult(101);
            } else if (!PermissionChecker.isLocationEnabled(this.service)) {
                EventBus.getDefault().post(new LocationPlaceholder());
                getLastFixDelegate.onResult(100);
            } else {
                // The delegate is wrapped here and attached to the task, so its onResult runs on the
                // main thread when that task succeeds.
                LastLocationListener listener = new LastLocationListener(getLastFixDelegate);
                locationClient.getLastLocation().addOnSuccessListener(listener);
            }
        }
    }

    public LocationStartTask(AppForegroundService service) {
        super();
        this.service = service;
    }
}
