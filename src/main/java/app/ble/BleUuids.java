/*
 * UUIDs of the GATT services, characteristics and descriptor used to talk to a tippy. Values of
 * the form 0000xxxx-0000-1000-8000-00805F9B34FB are 16-bit assigned numbers placed in the standard
 * Bluetooth base UUID. The rest share the suffix -4CF5-46D8-A887-A846D9DE712D. Because
 * UUID.fromString ignores letter case, TIPPY_SERVICE and TIPPY_COMMAND_SERVICE are equal UUIDs.
 */
package app.ble;

import java.util.UUID;

/**
 * Collection of UUIDs for communicate with BLE server
 */
public class BleUuids {
    public static final UUID BATTERY_SERVICE = (UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB"));
    public static final UUID SERIAL_NUMBER_CHAR = (UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB"));
    public static final UUID DEVICE_INFO_SERVICE = (UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB"));
    public static final UUID BATTERY_LEVEL_CHAR = (UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB"));
    private static final UUID IMMEDIATE_ALERT_SERVICE = (UUID.fromString("00001802-0000-1000-8000-00805F9B34FB"));
    private static final UUID ALERT_LEVEL_CHAR = (UUID.fromString("00002A06-0000-1000-8000-00805F9B34FB"));
    public final static UUID TIPPY_SERVICE = UUID.fromString("43BA1A00-4CF5-46D8-A887-A846D9DE712D");
    public final static UUID ALARM_CONTROL_CHAR = UUID.fromString("43BA4000-4CF5-46D8-A887-A846D9DE712D");
    public final static UUID ALARM_STATUS_CHAR = UUID.fromString("43BA4001-4CF5-46D8-A887-A846D9DE712D");
    public static final UUID ALARM_CONFIG_CHAR = UUID.fromString("43BA4003-4CF5-46D8-A887-A846D9DE712D");
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor, written on a
     * characteristic to turn its notifications or indications on or off.
     */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID TIPPY_COMMAND_SERVICE = UUID.fromString("43ba1a00-4cf5-46d8-a887-a846d9de712d");
    public static final UUID TIPPY_COMMAND_CHAR = UUID.fromString("43ba1a02-4cf5-46d8-a887-a846d9de712d");
    public static final UUID TIPPY_EVENT_CHAR = UUID.fromString("43ba4204-4cf5-46d8-a887-a846d9de712d");
    public static final UUID FIRMWARE_REVISION_CHAR = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
}
