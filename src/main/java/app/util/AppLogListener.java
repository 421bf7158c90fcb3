/*
 * Single shared completion listener for Play services tasks; on completion it only reads
 * MyApplication.logLevel into an unused local.
 */
package app.util;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.tallevex.tippy.MyApplication;

public final class AppLogListener implements OnCompleteListener {
    public static final AppLogListener INSTANCE = new AppLogListener();

    @Override
    public final void onComplete(Task task) {
        // The completed task itself is not inspected
        int logLevel = MyApplication.logLevel;
    }
}
