package app.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationCallback;

import java.util.concurrent.TimeUnit;

public class LocationHelper {

    /**
     * Receives the outcome of a location request.
     */
    public interface Callback {
        void onResult(int resultCode);
    }

    /**
     * Five minutes in milliseconds, which is 300,000.
     */
    public static final long TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(5);

    public static final String TAG = LocationHelper.class.getSimpleName();

    /**
     * Shared instance; it holds the current location update callback.
     */
    public static LocationHelper instance = new LocationHelper();

    public LocationCallback locationCallback;

    /**
     * Method to see if we have permission to access the location
     * functionality we need.
     *
     * @param context Application data context
     * @return True if both the fine and the coarse location permissions
     *         have been granted to the application.
     */
    public static boolean hasLocationPermission(final Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * True only when the GPS provider is on; network-only location returns false.
     */
    public static boolean isGpsEnabled(final Context context) {
        LocationManager service = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts as GPS disabled instead of throwing.
        return (service != null) && service
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
