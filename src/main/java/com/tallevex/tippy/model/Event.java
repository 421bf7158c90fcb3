/*
 * Event is a SugarRecord row that records one thing that happened to a device or to the app,
 * identified by an integer code from the constants below. Alongside the code it holds the device
 * serial number, creation time, duration, free-text info, geolocation, OS and device strings. The
 * full constructor fills every stored field except idB810. getAllUnsyced selects saved rows by
 * their sync column.
 */
package com.tallevex.tippy.model;

import com.orm.SugarRecord;

import java.util.List;

public class Event extends SugarRecord {

    /**
     * Codes 0 to 29 form one unbroken run. Each value must stay unique, because the code field
     * stores only the number.
     */
    public static final int CONNECTED = 0;
    public static final int DISCONNECTED = 1;
    public static final int ALLARMED = 2;
    public static final int ALARM_ENDED= 3;
    public static final int ALARM_STOPPED = 4;
    public static final int BATTERY_LOW= 5;
    public static final int CHANGE_PASSWORD = 6;
    public static final int STARTUP = 7;
    public static final int SMS_REQUEST_1L_OK = 8;
    public static final int LOGOUT = 9;
    public static final int CHILD_ON = 10;
    public static final int CHILD_OFF = 11;
    public static final int LOCATION_OFF = 12;
    public static final int LOCATION_ON = 13;
    public static final int BLE_ON = 14;
    public static final int BLE_OFF = 15;
    public static final int CONNECTION_ATTEMPT = 16;
    public static final int BLE_UNAUTHORIZED = 17;
    public static final int FOTA_FIRMWARE_REQUEST_UP_TO_DATE = 18;
    public static final int FOTA_FIRMWARE_REQUEST_NEW_AVAILABLE= 19;
    public static final int FOTA_FIRMWARE_DOWNLOAD_START = 20;
    public static final int FOTA_FIRMWARE_DOWNLOAD_CANCEL = 21;
    public static final int FOTA_FIRMWARE_DOWNLOAD_SUCCESS = 22;
    public static final int FOTA_FIRMWARE_DOWNLOAD_ERROR = 23;
    public static final int FOTA_BLE_SUCCESS = 24;
    public static final int FOTA_BLE_ERROR = 25;
    public static final int RATING_REQUEST_SHOWN = 26;
    public static final int TIPPY_REMOVED = 27;
    public static final int TIPPY_ADDED = 28;
    public static final int TIPPY_COUNTERS_READ = 29;

    /**
     * SMS request failures use codes from 801 upward, which keeps them apart from the 0 to 29
     * range above.
     */
    public static final int SMS_REQUEST_1L_FAIL_SERVER_ERROR = 801;
    public static final int SMS_REQUEST_1L_FAIL_NO_NETWORK = 802;
    public static final int SMS_REQUEST_1L_FAIL_TOO_MANY_SMS = 803;
    public static final int SMS_REQUEST_1L_INVALID_PAYLOAD = 804;

    private Long idB810;
    private String device_serial_number;
    private int code;
    private Long created;
    private Long duration;
    private String info;
    private String geolocation;
    private String os;
    private String device;
    /**
     * Transient, and starts false; getSync and setSync read and write only this field.
     */
    private transient Boolean isSync= false;

    /**
     * Empty constructor that SugarRecord uses when it builds objects from stored rows.
     */
    public Event() {
    }


    public List<Event> getAll(){

        return SugarRecord.find(Event.class, "");
    }

    /**
     * Queries Event rows whose sync column equals "0". The value is passed as a bound argument
     * instead of being written into the query text.
     */
    public List<Event> getAllUnsyced(){

        String value = "0";
        return SugarRecord.find(Event.class, "sync = ?",value);
    }


    public int getCode() {
        return code;
    }

    public Long getCreated() {
        return created;
    }

    public String getDevice() {
        return device;
    }

    public String getDevice_serial_number() {
        return device_serial_number;
    }

    public Long getDuration() {
        return duration;
    }

    public String getGeolocation() {
        return geolocation;
    }

    public Long getIdB810() {
        return idB810;
    }

    public String getInfo() {
        return info;
    }

    public String getOs() {
        return os;
    }

    public Boolean getSync() {
        return isSync;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setDevice_serial_number(String device_serial_number) {
        this.device_serial_number = device_serial_number;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public void setGeolocation(String geolocation) {
        this.geolocation = geolocation;
    }

    public void setIdB810(Long idB810) {
        this.idB810 = idB810;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setSync(Boolean sync) {
        isSync = sync;
    }

    /**
     * Leaves idB810 null and isSync at its default of false, so callers must set those separately.
     */
    public Event(String device_serial_number, int code, Long created, String info, String geolocation, Long duration, String os, String device) {
        this.device_serial_number = device_serial_number;
        this.code = code;
        this.created = created;
        this.info = info;
        this.geolocation = geolocation;
        this.duration = duration;
        this.os = os;
        this.device = device;
    }
}
