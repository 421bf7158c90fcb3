/*
 * Wraps one Location as an event object; LocationUpdateCallback posts these on the EventBus.
 */
package app.location;

import android.location.Location;

public class LocationHolder {

    public Location location;

    public LocationHolder(Location _location) {
        location = _location;
    }
}
