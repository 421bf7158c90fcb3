package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import fota.RestoreCheckHandler;
import app.log.EventLogger;
import app.log.VersionUtils;

import com.tallevex.tippy.R;
import com.tallevex.tippy.fota.FotaActivity;
import com.tallevex.tippy.ui.TippyActivity;

import java.util.Objects;

/**
 * Shows the result of a firmware restore check. Each callback clears loading first and replaces
 * the activity's alertDialog2, so only one result dialog is on screen.
 */
public class FirmwareUpdateCheckCallback implements RestoreCheckHandler.RestoreCheckCallback {
    public final TippyActivity activity;
    public final String firmwareVersion;
    public final d.b.c.g_2.a dialogBuilder;
    public final String trackingId;

    /**
     * The tracking id is attached to every event logged from this callback.
     */
    public FirmwareUpdateCheckCallback(TippyActivity tippyActivity, String version, d.b.c.g_2.a builder, String tracking) {
        this.activity = tippyActivity;
        this.firmwareVersion = version;
        this.dialogBuilder = builder;
        this.trackingId = tracking;
    }

    @Override // fota.RestoreCheckHandler.RestoreCheckCallback
    public void onCheckPassed(String message, String url) {
        TippyActivity.setLoading(this.activity, false);
        TippyActivity tippyActivity = this.activity;
        String macAddress = tippyActivity.tippy.getMac_address();
        String brokenMacAddress = this.activity.tippy.getBrokenMacAddress();
        Objects.requireNonNull(tippyActivity);
        // A non-empty broken MAC address wins over the device's own MAC as the update target.
        String targetMacAddress = !TextUtils.isEmpty(brokenMacAddress) ? brokenMacAddress : macAddress;
        TippyActivity pinActivity = this.activity;
        String currentMacAddress = pinActivity.tippy.getMac_address();
        String currentBrokenMacAddress = this.activity.tippy.getBrokenMacAddress();
        // A null firmware version counts as new enough to need a PIN. A broken MAC equal to the
        // current MAC counts as no replacement.
        String version = this.firmwareVersion;
        Objects.requireNonNull(pinActivity);
        // A PIN is needed from firmware 10300 on, unless the device was replaced by another MAC address
        boolean isPinRequired = (version == null || VersionUtils.parseVersion(version) >= 10300)
                && (TextUtils.isEmpty(currentBrokenMacAddress) || currentMacAddress.equals(currentBrokenMacAddress));
        String tag = TippyActivity.TAG3;
        String tag2 = TippyActivity.TAG3;
        // The start button logs event 20 and then opens FotaActivity. The extra keys must match
        // the ones FotaActivity reads.
        this.dialogBuilder.c(message).f(R.string.firmware_update_button_start, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                EventLogger.logEvent(FirmwareUpdateCheckCallback.this.activity.getApplicationContext(), 20, FirmwareUpdateCheckCallback.this.trackingId, "", 0L, "", true);
                TippyActivity tippyActivity = FirmwareUpdateCheckCallback.this.activity;
                String name = tippyActivity.tippy.getName();
                String serial_number = FirmwareUpdateCheckCallback.this.activity.tippy.getSerial_number();
                // The target MAC, PIN flag and URL are captured here because the listener runs
                // later, when the button is pressed.
                String deviceMacAddress = targetMacAddress;
                boolean pinRequired = isPinRequired;
                String firmwareUrl = url;
                Objects.requireNonNull(tippyActivity);
                Intent intent = new Intent(tippyActivity, FotaActivity.class);
                intent.putExtra("device_name", name);
                intent.putExtra("device_serial_number", serial_number);
                intent.putExtra("device_mac_address", deviceMacAddress);
                intent.putExtra("is_pin_required", pinRequired);
                intent.putExtra("url", firmwareUrl);
                tippyActivity.startActivity(intent);
            }
        }).d(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                EventLogger.logEvent(FirmwareUpdateCheckCallback.this.activity.getApplicationContext(), 21, FirmwareUpdateCheckCallback.this.trackingId, "", 0L, "", true);
            }
        });
        // Dismiss the old dialog before overwriting the reference, or it would stay on screen with
        // nothing left to close it.
        if (this.activity.alertDialog2 != null && this.activity.alertDialog2.isShowing()) {
            this.activity.alertDialog2.dismiss();
        }
        this.activity.alertDialog2 = this.dialogBuilder.a();
        this.activity.alertDialog2.show();
    }

    @Override // fota.RestoreCheckHandler.RestoreCheckCallback
    public void onFailure() {
        TippyActivity.setLoading(this.activity, false);
        this.dialogBuilder.b(R.string.firmware_update_check_generic_error).f(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        if (this.activity.alertDialog2 != null && this.activity.alertDialog2.isShowing()) {
            this.activity.alertDialog2.dismiss();
        }
        this.activity.alertDialog2 = this.dialogBuilder.a();
        this.activity.alertDialog2.show();
        EventLogger.logEvent(this.activity.hostActivity, 23, this.trackingId, "", 0L, "", true);
    }

    @Override // fota.RestoreCheckHandler.RestoreCheckCallback
    public void onCheckFailed(String message) {
        TippyActivity.setLoading(this.activity, false);
        this.dialogBuilder.c(message).f(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        if (this.activity.alertDialog2 != null && this.activity.alertDialog2.isShowing()) {
            this.activity.alertDialog2.dismiss();
        }
        this.activity.alertDialog2 = this.dialogBuilder.a();
        this.activity.alertDialog2.show();
    }
}
