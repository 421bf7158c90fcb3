/*
 * Receives the three outcomes of a firmware restore check and turns each one into a dialog on the
 * TippyActivity, built from the shared dialogBuilder. On a pass, Start logs an event and launches
 * FotaActivity with the device's name, serial number, target MAC address, PIN flag and firmware
 * URL, while Cancel only logs an event. Both failure paths show a dialog with a single OK button;
 * only the generic failure logs an event.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import fota.RestoreCheckHandler;
import app.util.EventLogger;
import app.util.VersionUtils;

import com.tallevex.tippy.R;
import com.tallevex.tippy.fota.FotaActivity;
import com.tallevex.tippy.ui.TippyActivity;

/**
 * Shows the result of a firmware restore check. Each callback clears loading first and replaces
 * the activity's updateCheckDialog, so only one result dialog is on screen.
 */
public class FirmwareUpdateCheckCallback implements RestoreCheckHandler.RestoreCheckCallback {
    public final TippyActivity activity;
    /**
     * Installed firmware version as a string. A null value is treated as new enough to need a PIN.
     */
    public final String firmwareVersion;
    /**
     * Shared by all three callbacks. Buttons set by one callback stay on the builder for the next
     * create() unless they are set again.
     */
    public final AlertDialog.Builder dialogBuilder;
    public final String serialNumber;

    /**
     * The serial number is attached to every event logged from this callback.
     */
    public FirmwareUpdateCheckCallback(TippyActivity tippyActivity, String version, AlertDialog.Builder builder, String serialNumber) {
        this.activity = tippyActivity;
        this.firmwareVersion = version;
        this.dialogBuilder = builder;
        this.serialNumber = serialNumber;
    }

    @Override // fota.RestoreCheckHandler.RestoreCheckCallback
    public void onCheckPassed(String message, String url) {
        this.activity.setLoading(false);
        TippyActivity tippyActivity = this.activity;
        String macAddress = tippyActivity.mTippy.getMac_address();
        String brokenMacAddress = this.activity.mTippy.getBrokenMacAddress();
        // The target is the broken MAC address when one is stored, else the device's own. For
        // example, an empty broken MAC address sends getMac_address() to FotaActivity.
        String targetMacAddress = !TextUtils.isEmpty(brokenMacAddress) ? brokenMacAddress : macAddress;
        TippyActivity pinActivity = this.activity;
        String currentMacAddress = pinActivity.mTippy.getMac_address();
        String currentBrokenMacAddress = this.activity.mTippy.getBrokenMacAddress();
        // For example, if parseVersion gives 10400 and no broken MAC address is stored,
        // isPinRequired is true. If parseVersion gives 10299, it is false. A stored broken MAC
        // address that differs from the device's own also makes it false, whatever the version.
        String version = this.firmwareVersion;
        // A PIN is needed from firmware 10300 on, unless the device was replaced by another MAC address
        boolean isPinRequired = (version == null || VersionUtils.parseVersion(version) >= 10300)
                && (TextUtils.isEmpty(currentBrokenMacAddress) || currentMacAddress.equals(currentBrokenMacAddress));
        this.dialogBuilder.setMessage(message).setPositiveButton(R.string.firmware_update_button_start, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Start logs event 20, Cancel logs 21 and a generic failure logs 23, each with
                // this callback's serial number.
                EventLogger.logEvent(FirmwareUpdateCheckCallback.this.activity.getApplicationContext(), 20, FirmwareUpdateCheckCallback.this.serialNumber, "", 0L, "", true);
                TippyActivity tippyActivity = FirmwareUpdateCheckCallback.this.activity;
                String name = tippyActivity.mTippy.getName();
                String serial_number = FirmwareUpdateCheckCallback.this.activity.mTippy.getSerial_number();
                // The MAC address, PIN flag and URL are fixed when the dialog is built. The name
                // and serial number are read again at tap time.
                String deviceMacAddress = targetMacAddress;
                boolean pinRequired = isPinRequired;
                String firmwareUrl = url;
                Intent intent = new Intent(tippyActivity, FotaActivity.class);
                intent.putExtra("device_name", name);
                intent.putExtra("device_serial_number", serial_number);
                intent.putExtra("device_mac_address", deviceMacAddress);
                intent.putExtra("is_pin_required", pinRequired);
                intent.putExtra("url", firmwareUrl);
                // The intent is started from the TippyActivity itself, not from mHostActivity.
                tippyActivity.startActivity(intent);
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                EventLogger.logEvent(FirmwareUpdateCheckCallback.this.activity.getApplicationContext(), 21, FirmwareUpdateCheckCallback.this.serialNumber, "", 0L, "", true);
            }
        });
        // An older dialog still showing is closed before its reference is overwritten; otherwise
        // it would stay on screen with nothing left to dismiss it.
        if (this.activity.updateCheckDialog != null && this.activity.updateCheckDialog.isShowing()) {
            this.activity.updateCheckDialog.dismiss();
        }
        // create() builds a new dialog from the builder's current message and buttons, so the
        // setters above must run first.
        this.activity.updateCheckDialog = this.dialogBuilder.create();
        this.activity.updateCheckDialog.show();
    }

    @Override // fota.RestoreCheckHandler.RestoreCheckCallback
    public void onFailure() {
        this.activity.setLoading(false);
        // A generic failure shows a fixed string resource instead of a message from the check.
        this.dialogBuilder.setMessage(R.string.firmware_update_check_generic_error).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        if (this.activity.updateCheckDialog != null && this.activity.updateCheckDialog.isShowing()) {
            this.activity.updateCheckDialog.dismiss();
        }
        this.activity.updateCheckDialog = this.dialogBuilder.create();
        this.activity.updateCheckDialog.show();
        // Unlike the Start and Cancel events, this one is logged through mHostActivity rather than
        // the application context, and only after the dialog is shown.
        EventLogger.logEvent(this.activity.mHostActivity, 23, this.serialNumber, "", 0L, "", true);
    }

    @Override // fota.RestoreCheckHandler.RestoreCheckCallback
    public void onCheckFailed(String message) {
        this.activity.setLoading(false);
        // A failed check shows the message it received as it stands and logs nothing.
        this.dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        if (this.activity.updateCheckDialog != null && this.activity.updateCheckDialog.isShowing()) {
            this.activity.updateCheckDialog.dismiss();
        }
        this.activity.updateCheckDialog = this.dialogBuilder.create();
        this.activity.updateCheckDialog.show();
    }
}
