/*
 * Shows a non-cancellable restore dialog for a device. showRestoreDialog prepares the builder and
 * asks the server for firmware through ApiRequests.checkFirmwareUpdate. The dialog appears only
 * once RestoreCheckListener receives a result. A passed check offers Start, which launches
 * FotaActivity with the URL and device details, and Cancel, which only logs. A failed check or an
 * error shows a message with an OK button. Events 20, 21 and 23 are logged for start, cancel and
 * error.
 */
package fota;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import app.api.ApiRequests;
import app.util.EventLogger;

import com.tallevex.tippy.R;
import com.tallevex.tippy.fota.FotaActivity;

public class RestoreDialogHelper {

    public static void showRestoreDialog(Activity activity, String macAddress, String serialNumber){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
        // Because the dialog cannot be cancelled, it closes only through a button, and every
        // result path below sets one.
        dialogBuilder.setCancelable(false);
        String title = activity.getResources().getString(R.string.restore_device);
        dialogBuilder.setTitle(title);
        // A null or empty serial is replaced by B810DFU for the request. The listener still gets
        // the raw serial, so the message can fall back to the unknown-device text.
        String serialForRequest = TextUtils.isEmpty(serialNumber) ? "B810DFU" : serialNumber;
        // A fixed version string is sent instead of one read from the device.
        String versionForRequest = "01.00.00";
        ApiRequests.checkFirmwareUpdate(
                activity,
                serialForRequest,
                versionForRequest,
                new RestoreCheckListener(activity, serialNumber, dialogBuilder, macAddress));
    }

    /**
     * Keeps the activity, raw serial, builder and MAC address so the callbacks and button
     * listeners can reach them. Each callback fills the same builder with a message and buttons,
     * then creates and shows it.
     */
    private final static class RestoreCheckListener implements RestoreCheckHandler.RestoreCheckCallback {

        final Activity activity;
        final String serialNumber;
        final AlertDialog.Builder dialogBuilder;
        final String macAddress;

        RestoreCheckListener(Activity activity,
                             String serialNumber,
                             AlertDialog.Builder dialogBuilder,
                             String macAddress) {
            this.activity = activity;
            this.serialNumber = serialNumber;
            this.dialogBuilder = dialogBuilder;
            this.macAddress = macAddress;
        }

        @Override
        public void onCheckPassed(String version, String url) {
            String messagePrefix = activity.getResources().getString(R.string.restore_device_instruction_unknown);
            // When a serial is given, the instruction resource is formatted with it. For example,
            // serial ABC123 goes into the template's format slot. With no serial, the
            // unknown-device text is used.
            String message = (!TextUtils.isEmpty(serialNumber)) ?
                    String.format(activity.getResources().getString(R.string.restore_device_instruction), serialNumber) :
                    messagePrefix;

            dialogBuilder.setMessage(message)
                    .setPositiveButton(R.string.firmware_update_button_start, new RestoreStartListener(this, url))
                    .setNegativeButton(android.R.string.cancel, new RestoreCancelListener(this));
            dialogBuilder.create().show();
        }

        @Override
        public void onFailure() {
            // The generic error message is shown first. Event 23 is then logged with the raw
            // serial, which may be null or empty.
            dialogBuilder.setMessage(R.string.firmware_update_check_generic_error)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialogBuilder.create().show();
            EventLogger.logEvent(activity,
                    23,
                    serialNumber,
                    "",
                    0L,
                    "",
                    true
            );
        }

        @Override
        public void onCheckFailed(String message) {
            // The message from the check is shown as is, and no event is logged on this path.
            dialogBuilder.setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialogBuilder.create().show();
        }

        /**
         * Reads the activity, serial and MAC address from the owning RestoreCheckListener at click
         * time. It adds the URL from onCheckPassed to the intent.
         */
        private class RestoreStartListener implements DialogInterface.OnClickListener {
            private final RestoreCheckListener callback;
            private final String url;

            RestoreStartListener(RestoreCheckListener checkCallback, String url) {
                this.callback = checkCallback;
                this.url = url;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                EventLogger.logEvent(
                        callback.activity,
                        20,
                        callback.serialNumber,
                        "",
                        0L,
                        "",
                        true
                );
                Intent intent = new Intent(callback.activity, FotaActivity.class);
                // The device name is fixed to B810DFU and is_pin_required is false for every
                // restore. The serial extra keeps the raw value, which may be empty.
                intent.putExtra("device_name", "B810DFU");
                intent.putExtra("device_serial_number", callback.serialNumber);
                intent.putExtra("device_mac_address", callback.macAddress);
                intent.putExtra("is_pin_required", false);
                intent.putExtra("url", url);
                callback.activity.startActivity(intent);
            }
        }

        /**
         * Cancel only closes the dialog and logs event 21 with the raw serial, so no update
         * starts.
         */
        private class RestoreCancelListener implements DialogInterface.OnClickListener {

            private final RestoreCheckListener callback;

            RestoreCancelListener(RestoreCheckListener restoreCheckListener) {
                this.callback = restoreCheckListener;
            }
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                EventLogger.logEvent(
                        callback.activity,
                        21,
                        callback.serialNumber,
                        "",
                        0L,
                        "",
                        true
                );
            }
        }
    }
}
