package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;

/**
 * Connection, device and platform-level helpers shared across the app.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Phone model, e.g. "Pixel 6". */
    public static String getDevice() {
        return Build.MODEL;
    }

    /** Platform and release, e.g. "android 13". */
    public static String getOs() {
        return "android " + Build.VERSION.RELEASE;
    }

    /** API 26 and later. */
    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** ConnectivityManager.getActiveNetwork/NetworkCapabilities and Doze exist from API 23. */
    public static boolean useNetworkCapabilities() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** From API 27 unfiltered BLE scans are stopped while the screen is off. */
    public static boolean needsSamsungFilter() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    }

    /** From API 29 background location needs its own rationale. */
    public static boolean requirePermissionRationale() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
