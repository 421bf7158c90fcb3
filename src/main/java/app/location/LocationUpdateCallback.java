package app.location;

import android.location.Location;

import com.google.android.gms.location.LocationResult;

/**
 * Posts each valid location update on the event bus.
 */
public class LocationUpdateCallback extends c.f.a.c.i.b {
    public LocationUpdateCallback(LocationHelper helper) {
    }

    @Override
    public void a(LocationResult locationResult) {
        // Updates without a result or without a location are dropped silently.
        if (locationResult != null && locationResult.A() != null) {
            Location bestLocation = locationResult.A();
            String.format(
                    "Retrieved a valid location! Latitude = %s, Longitude = %s",
                    bestLocation.getLatitude(),
                    bestLocation.getLongitude());
            // Each update is posted wrapped in a new LocationHolder.
            j.a.a.c_2.b().f(new LocationHolder(bestLocation));
        }
    }
}
