package com.tallevex.tippy.ble;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.bluetooth.le.*;

import java.util.List;
import java.util.UUID;

import app.ble.BleUuids;

/**
 * Stand-in for the seat sensor, which can't be had: Robolectric's Bluetooth shadows answer as the sensor does
 * (iBeacon advertising, device information, battery, its own service with the seat
 * notifications and the command characteristic). The test hands its advertising to the running scans and its link
 * changes and notifications to the app's GATT callback, as Android would.
 */
final class SensorStandIn {

    static final byte[] UUID_BYTES = {(byte) 0xB8, 0x10, 0x73, 0x6B, 0x11, (byte) 0xFC, (byte) 0x85, (byte) 0xC3,
            0x17, 0x62, (byte) 0x80, (byte) 0xDF, 0x65, (byte) 0x8F, 0x0B, 0x34};

    final BluetoothDevice device;
    final BluetoothGattCharacteristic seat = chr(BleUuids.ALARM_CONTROL_CHAR, PROPERTY_NOTIFY, new byte[]{0});

    /** Battery in %, firmware as "1.5.0"; alarm status 3000 mV and thresholds 16/8/4, little-endian. */
    SensorStandIn(String mac, String serial, int battery, String firmware) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        seat.addDescriptor(new BluetoothGattDescriptor(BleUuids.CLIENT_CONFIG_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        List<BluetoothGattService> table = List.of(
                service(BleUuids.DEVICE_INFO_SERVICE, chr(BleUuids.SERIAL_NUMBER_CHAR, PROPERTY_READ, serial.getBytes()),
                        chr(BleUuids.FIRMWARE_REVISION_CHAR, PROPERTY_READ, firmware.getBytes())),
                service(BleUuids.BATTERY_SERVICE, chr(BleUuids.BATTERY_LEVEL_CHAR, PROPERTY_READ, new byte[]{(byte) battery})),
                service(BleUuids.TIPPY_SERVICE, seat, chr(BleUuids.TIPPY_COMMAND_CHAR, PROPERTY_WRITE, null),
                        chr(BleUuids.ALARM_STATUS_CHAR, PROPERTY_READ, new byte[]{(byte) 0xB8, 0x0B}),
                        chr(BleUuids.ALARM_CONFIG_CHAR, PROPERTY_READ, new byte[]{16, 0, 0, 0, 8, 0, 0, 0, 4, 0, 0, 0})));
        shadowOf(device).setGattConnectionInterceptor(gatt -> table.forEach(shadowOf(gatt)::addDiscoverableService));
    }

    /** Flags, then Apple manufacturer data 02 15 uuid major minor tx, as the sensor advertises. */
    static byte[] iBeacon(byte[] uuid) {
        byte[] record = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2, (byte) 0xC5};
        System.arraycopy(uuid, 0, record, 9, 16);
        return record;
    }

    /** One advertisement, reported as Android does to each running scan whose filters match it. */
    SensorStandIn advertise(int rssi, byte[] record) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().stream()
                .filter(scan -> scan.scanFilters().stream().anyMatch(f -> f.matches(result)))
                .forEach(scan -> scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
        return this;
    }

    SensorStandIn advertise() {
        return advertise(-60, iBeacon(UUID_BYTES));
    }

    /** The app's newest GATT client for this sensor, null before the app connects. */
    BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /** A link change as Android reports it: status 0, or e.g. 8 (supervision timeout) for a lost link. */
    void link(int status, int state) {
        shadowOf(gatt()).getGattCallback().onConnectionStateChange(gatt(), status, state);
    }

    void connect() {
        link(0, BluetoothGatt.STATE_CONNECTED);
    }

    /** One seat notification: 1 = child on the seat, 0 = seat empty. */
    void seat(int value) {
        seat.setValue(new byte[]{(byte) value});
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), seat, seat.getValue());
    }

    static BluetoothGattCharacteristic chr(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
        c.setValue(value);
        return c;
    }

    static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... chars) {
        BluetoothGattService s = new BluetoothGattService(uuid, 0);
        for (BluetoothGattCharacteristic c : chars) s.addCharacteristic(c);
        return s;
    }
}
