/*
 * Drives an over-the-air firmware update of one BLE device. The intent extras name the device and
 * the firmware URL, onStart downloads the file through Volley, and startDfu hands the zip in
 * FotaManager's archive directory to DfuService. Steps are linked through EventBus: a
 * SuccessMessage starts the transfer, an ErrorMessage reports a reconnected address, and an
 * IntValue carries the Bluetooth adapter state. If the device disconnects mid-transfer, the
 * running DFU is aborted and a two-minute reconnection countdown is shown. showUpdateResult shows
 * the final screen and records the device's broken status in DataManager.
 */
package com.tallevex.tippy.fota;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.api.ByteArrayRequest;
import app.api.FirmwareDownloadListener;
import app.api.FirmwareDownloadErrorListener;
import app.api.VolleyHelper;
import app.util.EventLogger;
import fota.DfuControllerHolder;
import fota.FotaAbortClickListener;
import fota.FotaCountdownTimer;
import fota.FotaDownloadHandler;
import fota.FotaManager;
import app.notice.message.DetailedMessage;
import app.notice.message.ErrorMessage;
import app.notice.message.InfoMessage;
import app.notice.message.NoticeMessage;
import app.notice.message.SuccessMessage;
import app.notice.message.WarningMessage;
import holder.IntValue;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.tallevex.tippy.R;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.ui.MainActivity;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FotaActivity extends AppCompatActivity {

    /**
     * 2 minutes, that is 120000 ms: how long the screen waits for the device to reconnect after a
     * disconnect.
     */
    public static final long RECONNECTION_TIMEOUT = TimeUnit.MINUTES.toMillis(2);
    public ConstraintLayout updateContainer;
    public ProgressBar progressBar;
    public ConstraintLayout reconnectionContainer;
    public TextView connectionTimerText;
    public Button abortButton;
    public ConstraintLayout updateCompleteContainer;
    public TextView updateFeedbackText;
    public Button closeButton;
    public String deviceName;
    public String deviceSerialNumber;
    public String deviceMacAddress;
    public String firmwareUrl;
    public CountDownTimer reconnectionTimer;
    /**
     * The last percent reported by the DFU library; at 100, disconnect and reconnection events are
     * ignored.
     */
    public int progressPercent;
    public boolean pinRequired;
    /**
     * Cleared whenever the countdown is cancelled here. onDfuAborted reads it to tell the abort
     * made for the reconnection wait from any other abort.
     */
    public boolean timerRunning;
    /**
     * Set when the download starts and cleared by showUpdateResult. onDestroy treats it still
     * being true as a failed update.
     */
    public boolean updateInProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fota);

        // Without extras every device field and the URL stay null, and onStart then starts
        // nothing.
        if (getIntent() != null && getIntent().getExtras() != null) {
            deviceName = getIntent().getExtras().getString("device_name");
            deviceSerialNumber = getIntent().getExtras().getString("device_serial_number");
            deviceMacAddress = getIntent().getExtras().getString("device_mac_address");
            pinRequired = getIntent().getExtras().getBoolean("is_pin_required");
            firmwareUrl = getIntent().getExtras().getString("url");
        }

        updateContainer = findViewById(R.id.constraintLayout_updateContainer);
        progressBar = findViewById(R.id.progressBar);
        reconnectionContainer = findViewById(R.id.constraintLayout_reconnectionContainer);
        connectionTimerText = findViewById(R.id.textView_connectionTimer);
        abortButton = findViewById(R.id.button_updateAbort);
        updateCompleteContainer = findViewById(R.id.constraintLayout_updateCompleteContainer);
        updateFeedbackText = findViewById(R.id.textView_updateFeedbackMessage);
        closeButton = findViewById(R.id.button_updateClose);
    }

    @Override
    public void onStart() {

        super.onStart();
        // Paired with the unregister in onStop, so EventBus events reach this screen only between
        // onStart and onStop.
        EventBus.getDefault().register(this);

        // The download starts only once per instance. Any later onStart while the update runs, or
        // after showUpdateResult has cleared the URL, does nothing.
        if (!updateInProgress && firmwareUrl != null) {

            updateInProgress = true;

            String firmwareFileUrl = firmwareUrl;

            // An empty URL ends the flow at once. The download-failure message does not
            // mark the device as broken (see showUpdateResult).
            if (!TextUtils.isEmpty(firmwareFileUrl)) {

                FotaDownloadHandler firmwareDownloadHandler = new FotaDownloadHandler(this);
                ByteArrayRequest firmwareRequest = new ByteArrayRequest(Request.Method.GET, firmwareFileUrl,
                        new FirmwareDownloadListener(firmwareDownloadHandler),
                        new FirmwareDownloadErrorListener(firmwareDownloadHandler));
                // Each attempt has 60000 ms, and with -1 as the retry maximum Volley makes only
                // the one attempt.
                firmwareRequest.setRetryPolicy(new DefaultRetryPolicy(60000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Bypasses the Volley cache, so the firmware bytes are always fetched from the
                // network.
                firmwareRequest.setShouldCache(false);
                VolleyHelper.getInstance(this).addToRequestQueue(firmwareRequest);

            } else {
                showUpdateResult(getString(R.string.firmware_download_failure_message));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    @Override
    public void onResume() {

        super.onResume();
        // Progress callbacks arrive only while the listener is registered, that is between
        // onResume and onPause, plus the registration made in onPinInputSuccessEvent.
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);
    }

    @Override
    public void onPause() {

        super.onPause();
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Leaving the screen mid-update counts as a failure, so the device is marked broken.
        if (updateInProgress) {
            showUpdateResult(getString(R.string.firmware_update_failure_message));
        }

        timerRunning = false;
        if (reconnectionTimer != null) {
            reconnectionTimer.cancel();
        }
        reconnectionTimer = null;
        deviceName = null;
        deviceSerialNumber = null;
        deviceMacAddress = null;
        firmwareUrl = null;
        progressPercent = 0;
    }

    @Override
    public void onStop() {

        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatusEvent(IntValue event) {
        // Bluetooth turning off ends the update as failed; every other state is ignored.
        if (event.value == BluetoothAdapter.STATE_OFF) {
            showUpdateResult(getString(R.string.firmware_update_failure_message));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPinInputSuccessEvent(SuccessMessage event) {

        if (isBluetoothEnabled(this)) {
            // EventBus can deliver this event while the activity is started but paused, when
            // onResume's registration is not active.
            DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);
            EventBus.getDefault().post(new InfoMessage(event.text));
            startDfu(deviceMacAddress);
        } else {
            showUpdateResult(getString(R.string.firmware_update_failure_message));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceReconnectionResponseEvent(ErrorMessage event) {

        // event.text holds a device MAC address. Empty text, or a transfer already at 100%, is
        // ignored.
        if (!TextUtils.isEmpty(event.text) && !isProgressComplete()) {

            if (timerRunning) {
                reconnectionTimer.cancel();
                timerRunning = false;
            }

            if (!isProgressComplete()) {

                // A different address than the original aborts any running DFU and starts a new
                // transfer at the reported address. The same address only switches back to the
                // progress view.
                if (!deviceMacAddress.equals(event.text)) {
                    DfuControllerHolder controllerHolder = FotaManager.instance.dfuController;
                    DfuServiceController dfuController = controllerHolder.controller;
                    if (dfuController != null) {
                        dfuController.abort();
                        controllerHolder.controller = null;
                    }
                    startDfu(event.text);
                } else {
                    showUpdateProgress();
                }
            }
        }
    }

    public final boolean isProgressComplete() {
        return progressPercent == 100;
    }

    /**
     * Shows the progress view and posts a NoticeMessage carrying the original MAC address.
     */
    public final void showUpdateProgress() {
        updateContainer.setVisibility(View.VISIBLE);
        reconnectionContainer.setVisibility(View.GONE);
        updateCompleteContainer.setVisibility(View.GONE);
        EventBus.getDefault().post(new NoticeMessage(deviceMacAddress));
    }

    /**
     * Only the exact firmware_update_failure_message string marks the device as broken. The
     * download failure leaves the flag as it is; any other message clears it. A running
     * reconnection countdown ends here. The views are changed on the UI thread because callers
     * may not be on it.
     */
    public final void showUpdateResult(final String message) {

        if (reconnectionTimer != null) {
            reconnectionTimer.cancel();
        }
        timerRunning = false;
        if (message.equals(getString(R.string.firmware_update_failure_message))) {
            DataManager.getinstance().setDeviceBrokenStatus(deviceSerialNumber, true);
            EventLogger.log(this, 25, deviceSerialNumber, "", 0L, "", true);
        } else if (!message.equals(getString(R.string.firmware_download_failure_message))) {
            DataManager.getinstance().setDeviceBrokenStatus(deviceSerialNumber, false);
            EventLogger.log(this, 24, deviceSerialNumber, "", 0L, "", true);
        }

        // Clearing these stops a later onStart from downloading again and a later onDestroy from
        // reporting a second failure.
        updateInProgress = false;
        firmwareUrl = null;
        runOnUiThread(() -> {
            updateContainer.setVisibility(View.GONE);
            reconnectionContainer.setVisibility(View.GONE);
            updateCompleteContainer.setVisibility(View.VISIBLE);
            updateFeedbackText.setText(message);
            // Close clears the shared DFU controller and opens MainActivity in a fresh task;
            // CLEAR_TASK also removes this screen.
            closeButton.setOnClickListener(v -> {
                FotaManager.instance.dfuController.controller = null;
                Intent mainIntent = new Intent(FotaActivity.this, MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainIntent);
            });
        });
    }

    /**
     * Formats the remaining milliseconds. For example, 125000 gives minutes 2 and seconds 125 -
     * 120 = 5, shown as "2 min, 5 sec", while 45000 gives "45 sec". The seconds are always the
     * remainder below one minute.
     */
    public final void updateCountdownText(final long reconnectionTimeout) {

        long minutes = TimeUnit.MILLISECONDS.toMinutes(reconnectionTimeout);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(reconnectionTimeout) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(reconnectionTimeout));
        if (minutes > 0) {
            connectionTimerText.setText(String.format(Locale.getDefault(), "%d min, %d sec", minutes, seconds));
        } else {
            connectionTimerText.setText(String.format(Locale.getDefault(), "%d sec", seconds));
        }
    }

    /**
     * Shows the progress view and starts DfuService for the given address. The returned controller
     * is stored in FotaManager's shared holder so the reconnection, disconnect and close paths can
     * abort or clear it.
     */
    public final void startDfu(String macAddress) {

        updateContainer.setVisibility(View.VISIBLE);
        reconnectionContainer.setVisibility(View.GONE);
        updateCompleteContainer.setVisibility(View.GONE);

        // Expects the firmware as firmware.zip in FotaManager's archive directory.
        File archiveFile = new File(FotaManager.instance.archive.archiveDir, "firmware.zip");
        DfuControllerHolder controllerHolder = FotaManager.instance.dfuController;
        String name = deviceName;
        String archivePath = archiveFile.getPath();
        // The DFU library runs the service without a foreground notification, and the device sends
        // a packet receipt notification after every 6 packets.
        controllerHolder.controller = new DfuServiceInitiator(macAddress)
                .setForeground(false)
                .setDeviceName(name)
                .setZip(archivePath)
                .setPacketsReceiptNotificationsEnabled(true)
                .setPacketsReceiptNotificationsValue(6)
                .start(this, DfuService.class);
    }

    /**
     * Returns false when the device has no Bluetooth adapter, as well as when the adapter is off.
     */
    public static boolean isBluetoothEnabled(FotaActivity activity) {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        boolean bleResult = false;
        if (bluetoothAdapter != null) {
            bleResult = bluetoothAdapter.isEnabled();
        }
        return bleResult;
    }

    /**
     * Most callbacks only call through to the adapter; progress, disconnect, completion and abort
     * are the ones that change the screen.
     */
    public final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {

        @Override
        public void onDeviceConnecting(String deviceAddress) {
            super.onDeviceConnecting(deviceAddress);
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            super.onDeviceConnected(deviceAddress);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            super.onDfuProcessStarting(deviceAddress);
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            super.onDfuProcessStarted(deviceAddress);
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            super.onEnablingDfuMode(deviceAddress);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {

            super.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal);
            // Stored so isProgressComplete can tell a finished transfer from an interrupted one.
            progressPercent = percent;
            // The first progress report turns the spinner into a determinate bar; a disconnect
            // turns it back to a spinner.
            if (progressBar.isIndeterminate()) {
                progressBar.setIndeterminate(false);
            }
            progressBar.setProgress(percent);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            super.onFirmwareValidating(deviceAddress);
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            super.onDeviceDisconnecting(deviceAddress);
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {

            super.onDeviceDisconnected(deviceAddress);

            // A disconnect with Bluetooth off, or after progress reached 100, does not start the
            // reconnection wait.
            if (!isBluetoothEnabled(FotaActivity.this) || isProgressComplete()) {
                return;
            }

            // A running, unpaused transfer is aborted and the holder cleared; the resulting
            // onDfuAborted callback is told apart through timerRunning.
            DfuServiceController runningController = FotaManager.instance.dfuController.controller;
            if (runningController != null && !runningController.isPaused()) {
                DfuControllerHolder controllerHolder = FotaManager.instance.dfuController;
                DfuServiceController dfuController = controllerHolder.controller;
                if (dfuController != null) {
                    dfuController.abort();
                    controllerHolder.controller = null;
                }
            }

            updateContainer.setVisibility(View.GONE);
            reconnectionContainer.setVisibility(View.VISIBLE);
            updateCompleteContainer.setVisibility(View.GONE);

            long reconnectionTimeoutValue = RECONNECTION_TIMEOUT;
            updateCountdownText(reconnectionTimeoutValue);

            if (!progressBar.isIndeterminate()) {
                progressBar.setIndeterminate(true);
            }

            // Posts the original MAC address and serial number as a DetailedMessage before the
            // countdown starts.
            EventBus.getDefault().post(new DetailedMessage(deviceMacAddress, deviceSerialNumber));

            long reconnectionCheckInterval = 1000;
            // Ticks every 1000 ms over the 120000 ms window; the abort button is armed only during
            // this wait. A countdown already running gives way to this one.
            if (reconnectionTimer != null) {
                reconnectionTimer.cancel();
            }
            reconnectionTimer = new FotaCountdownTimer(FotaActivity.this, reconnectionTimeoutValue, reconnectionCheckInterval).start();
            abortButton.setOnClickListener(new FotaAbortClickListener(FotaActivity.this));
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            // The completion message matches neither failure string, so showUpdateResult clears
            // the broken flag and logs event 24.
            super.onDfuCompleted(deviceAddress);
            EventBus.getDefault().post(new WarningMessage(deviceAddress));
            showUpdateResult(getString(R.string.firmware_update_complete_message));
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            super.onDfuAborted(deviceAddress);
            // The abort made above to await the reconnection, with the countdown already running,
            // keeps the wait going. After any other abort, the result is shown before the
            // WarningMessage is posted. After completion, the message is posted first.
            if (timerRunning) {
                return;
            }
            showUpdateResult(getString(R.string.firmware_update_failure_message));
            EventBus.getDefault().post(new WarningMessage(deviceAddress));
        }

        // Errors only call through to the adapter and change nothing on this screen.
        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            super.onError(deviceAddress, error, errorType, message);
        }
    };
}
