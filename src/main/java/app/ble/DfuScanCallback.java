package app.ble;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.tallevex.tippy.ble.AppForegroundService;

import java.util.List;

/**
 * Callback for DFU mode scan.
 * Connects only when the RSSI of the found device is above -75.
 */
public class DfuScanCallback extends ScanCallback{

    public final AppForegroundService service;

    public DfuScanCallback(AppForegroundService service){
        this.service = service;
    }

    @Override
    public void onScanResult(final int callbackType, final ScanResult result) {
        // No connection is attempted while Bluetooth is off.
        if(!AppForegroundService.isBluetoothEnabled(service)){
            return;
        }
        // The name check avoids calling equals on a null name from unnamed advertisers.
        if (result.getDevice().getName() != null) {
            // RSSI must be strictly greater than -75: -70 connects, -75 does not.
            if (result.getDevice().getName().equals("B810DFU") && result.getRssi() > -75
                    && !result.getDevice().getAddress().equals(service.ignoredAddress)) {
                // ignoredAddress is set before connecting, so further results for the address
                // still being connected open no second connection.
                service.ignoredAddress = result.getDevice().getAddress();
                result.getDevice().connectGatt(service.getApplicationContext(), false, service.gattCallback);
            }
        }
    }

    @Override
    public void onBatchScanResults(final List<ScanResult> results) {
        super.onBatchScanResults(results);
    }

    @Override
    public void onScanFailed(final int errorCode) {
        super.onScanFailed(errorCode);
        // Only the scanning flag is cleared; nothing is retried here.
        service.scanning = false;
    }
}
