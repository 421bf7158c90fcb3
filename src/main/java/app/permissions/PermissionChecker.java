/*
 * Decides whether the device meets every condition the app needs by walking a list of requirement
 * codes and testing each in turn. The list is built once, when the class loads, from the running
 * API level: 5 and 4 always, 1 from API 23, 2 from API 29, then 6. hasAllRequirements stops at the
 * first unmet code, and isLocationEnabled supplies the test for code 4.
 */
package app.permissions;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Iterator;

public class PermissionChecker {
    /**
     * Public, static and mutable, so any code added to it is also checked. Its order decides which
     * unmet condition is reached first.
     */
    public static ArrayList<Integer> requirements = new ArrayList<Integer>() {
        {
            add(5);
            add(4);
            if (Build.VERSION.SDK_INT >= 23) {
                add(1);
            }
            if (Build.VERSION.SDK_INT >= 29) {
                add(2);
            }
            add(6);
        }
    };

    public static boolean hasAllRequirements(Context context) {
        Iterator<Integer> it = requirements.iterator();
        while (it.hasNext()) {
            // For example, on API 29 the list is [5, 4, 1, 2, 6]; with Bluetooth off the loop
            // returns false at 5 before any location test runs.
            int intValue = it.next().intValue();
            // Each code's test sits in the else of the nested != checks: 1 fine location, 2
            // background location, 3 auto-revoke exemption, 4 location service, 5 Bluetooth. Any
            // other code, such as 6, passes.
            if (intValue != 1) {
                if (intValue != 2) {
                    if (intValue != 3) {
                        if (intValue == 4) {
                            if (!isLocationEnabled(context)) {
                                return false;
                            }
                        } else if (intValue == 5 && (BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter().isEnabled())) {
                            // A device with no Bluetooth adapter counts as unmet, the same as
                            // Bluetooth being off.
                            return false;
                        }
                    } else if (Build.VERSION.SDK_INT >= 30 && !context.getPackageManager().isAutoRevokeWhitelisted()) {
                        // Code 3 is tested only from API 30, where isAutoRevokeWhitelisted exists;
                        // below that it passes.
                        return false;
                    }
                } else if (Build.VERSION.SDK_INT >= 29 && context.checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            } else if (Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static Boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            // From API 28 the LocationManager answers directly. The boxed result is unboxed by
            // hasAllRequirements.
            return Boolean.valueOf(((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isLocationEnabled());
        }
        // Before API 28, location_mode is read from secure settings with 0 as the default, so a
        // missing value counts as off and any non-zero mode as on.
        if (Settings.Secure.getInt(context.getContentResolver(), "location_mode", 0) != 0) {
            return true;
        }
        return false;
    }
}
