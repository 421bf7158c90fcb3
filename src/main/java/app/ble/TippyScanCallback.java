/*
 * Handles BLE scan results: it filters advertisements, decides per result whether to connect, and
 * opens GATT connections through the service's shared gattCallback. Its state lives on the
 * service: shouldConnect is recomputed for each result, connectingAddresses holds the addresses
 * with a connection under way, and scanning is cleared when the scan fails.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import app.util.EventLogger;
import app.notice.message.EmptyMessage;

import com.tallevex.tippy.ble.AppForegroundService;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.Tippy;
import com.orm.SugarRecord;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class TippyScanCallback extends ScanCallback {
    public final AppForegroundService service;

    public TippyScanCallback(AppForegroundService service) {
        super();
        this.service = service;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        result.getDevice().getAddress();

        // if bluetooth is off exit
        if (!AppForegroundService.isBluetoothEnabled(service)) {
            return;
        } else if (result.getDevice() == null) {
            return;
        } else if (result.getScanRecord() == null) {
            return;
        }
        ScanRecord record = result.getScanRecord();
        // A result passes when its iBeacon UUID matches the tippy value or the device is in DFU
        // mode. Any other result passes only while at least one stored tippy is flagged broken, so
        // a broken unit can still be found.
        if ((IBeaconParser.parseUuid(record.getBytes()) == null || !IBeaconParser.parseUuid(record.getBytes()).equals("b810736b-11fc-85c3-1762-80df658f0b34"))
                && !AppForegroundService.isDfuDevice(service, result.getDevice())) {
            List<Tippy> brokenTippies = SugarRecord.find(Tippy.class, "is_broken = 1");
            if (brokenTippies == null || brokenTippies.isEmpty()) {
                return;
            }
        }
        BluetoothDevice bleDevice = result.getDevice();
        String address = bleDevice.getAddress();
        Tippy tippy = service.findTippyByAddress(address);
        /* sistemato se di tippy è broken */
        if (tippy != null) {
            // A broken tippy that is seen advertising again is marked not broken, and an
            // EmptyMessage is posted so listeners can refresh.
            if (tippy.isBroken()) {
                DataManager.getinstance().setDeviceBrokenStatus(tippy.getSerial_number(), false);
                EventBus.getDefault().post(new EmptyMessage());
            }
            // Both branches set shouldConnect, so any known tippy leads to a connection attempt.
            if (tippy.active && tippy.btGatt == null) {
                service.shouldConnect = true;
            } else {
                service.shouldConnect = true;
            }
        } else if (service.serialSearchActive) {
            // During a serial search only unknown devices with an RSSI strictly above minRssi
            // connect; with minRssi -80, a result at -80 is skipped and one at -79 connects.
            if (result.getRssi() > service.minRssi) {
                service.shouldConnect = true;
            } else {
                service.shouldConnect = false;
            }
        } else {
            // An unknown device outside a serial search connects only if it is in DFU mode.
            service.shouldConnect = AppForegroundService.isDfuDevice(service, result.getDevice());
        }
        if (service.shouldConnect) {
            // connectingAddresses keeps repeated results for one address from opening a second
            // connection. The address is added only after connectGatt returns a gatt, so a null
            // return lets a later result retry.
            if (!service.connectingAddresses.contains(result.getDevice().getAddress())) {
                BluetoothGatt bgatt = bleDevice.connectGatt(service.getApplicationContext(), false, service.gattCallback);
                if (bgatt == null) {
                    return;
                }
                service.connectingAddresses.add(result.getDevice().getAddress());
                if (tippy != null) {
                    EventLogger.logEvent(service.serviceContext, 16, tippy.getSerial_number(),
                            service.getLocationString(), 0L, "", true);
                    // The gatt handle is stored on the known tippy.
                    tippy.btGatt = bgatt;
                }
            }
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
        service.scanning = false;
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);
    }
}
