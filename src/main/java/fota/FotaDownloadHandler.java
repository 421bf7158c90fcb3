/*
 * Reacts to the outcome of the firmware download. Failure logs event 23 and shows the download
 * failure message. Success logs event 22 and then, on the UI thread, shows the progress screen if
 * a PIN is required or starts DFU on the stored MAC address. When Bluetooth is off, it shows the
 * update failure message instead. Both log calls pass the device serial with empty or zero values
 * in the other fields.
 */
package fota;

import app.util.EventLogger;

import com.tallevex.tippy.R;
import com.tallevex.tippy.fota.FotaActivity;

import java.io.File;

public class FotaDownloadHandler implements FotaArchive.ArchiveCallback {

    public final FotaActivity activity;

    public FotaDownloadHandler(FotaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure() {
        EventLogger.logEvent(
                activity.getApplicationContext(),
                23,
                activity.deviceSerialNumber,
                "",
                0L,
                "",
                true
        );
        // This runs on the caller's thread, unlike the success path, which posts its view changes
        // through runOnUiThread.
        activity.showUpdateResult(activity.getString(R.string.firmware_download_failure_message));
    }

    public void onDownloadSuccess(File file) {
        EventLogger.logEvent(
                activity.getApplicationContext(),
                22,
                activity.deviceSerialNumber,
                "",
                0L,
                "",
                true
        );
        // Bluetooth state is read when the download completes. If it is off, no DFU starts and the
        // failure message is shown.
        if (FotaActivity.isBluetoothEnabled(activity)) {
            // When a PIN is needed, the progress screen is shown. DFU with the stored MAC address
            // starts only when no PIN is needed. Both change views, so they run on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.pinRequired) {
                        activity.showUpdateProgress();
                    } else {
                        activity.startDfu(activity.deviceMacAddress);
                    }
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = activity.getString(R.string.firmware_update_failure_message);
                    activity.showUpdateResult(message);
                }
            });
        }
    }
}
