/*
 * Only the newest location of each batch is sent, wrapped in a LocationHolder and posted on the
 * default EventBus. The helper passed to the constructor is not kept.
 */
package app.location;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts each valid location update on the event bus.
 */
public class LocationUpdateCallback extends LocationCallback {
    public LocationUpdateCallback(LocationHelper helper) {
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        // A result with no last location posts nothing, so subscribers receive no event for it.
        if (locationResult != null && locationResult.getLastLocation() != null) {
            Location bestLocation = locationResult.getLastLocation();
            EventBus.getDefault().post(new LocationHolder(bestLocation));
        }
    }
}
