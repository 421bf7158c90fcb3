/*
 * Static helper that writes a message and its throwable to the Android error log under one fixed
 * tag.
 */
package app.support.logging.report;

import android.util.Log;

public final class ErrorReporter {

    private static final String TAG = "ErrorReporter";

    private ErrorReporter() {
    }

    public static void logException(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
