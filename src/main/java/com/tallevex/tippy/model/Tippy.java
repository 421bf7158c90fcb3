/*
 * Tippy is a SugarRecord row for one paired device. It keeps the device's identifiers, name,
 * avatar, colour, telephone name, number and country lists, active flag, seat status, broken state
 * and firmware version. Fields marked @Ignore hold runtime state only: the GATT connection,
 * battery level, mVBattery, and the disconnected and alarmed flags. SugarRecord does not store
 * them, so they go back to their defaults each time a Tippy is loaded. DataManager looks devices
 * up by mac_address or serial_number and checks isAllarmed across its list.
 */
package com.tallevex.tippy.model;

import android.bluetooth.BluetoothGatt;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

public class Tippy extends SugarRecord {

    private static final String TAG = "Tippy";
    public String idB810;
    public String mac_address;
    public String serial_number;
    private String avatar;
    public String name;
    /**
     * The three telephone fields start as blank entries separated by semicolons, not as null.
     */
    private String telephone_names=" ; ; ";
    private String telephone_numbers=" ; ; ";
    private String telephone_countries=" ; ; ";
    public int color;
    /**
     * New devices start out active.
     */
    public boolean active=true;
    /**
     * Holds one of the STATUS_SEAT_ constants. It starts at -1, the same value as
     * STATUS_SEAT_DISCONNECTED.
     */
    public int status =-1 ;
    @Ignore
    public transient BluetoothGatt btGatt;
    @Ignore
    private Boolean isDisconnected=false;
    @Ignore
    public int batteryLevel =-1 ;
    public static final int BATTERY_LEVEL_NOT_READ = -1;
    public static final int STATUS_SEAT_CHILD_OFF = 0;
    public static final int STATUS_SEAT_CHILD_ON = 1;
    public static final int STATUS_SEAT_DISCONNECTED = -1;
    private boolean isBroken;
    private String currentFwVersion;
    private String brokenMacAddress;
    /**
     * Static, so it is not stored per row; getTippyBatteryUuid exposes it.
     */
    private static final String TIPPY_BATTERY_UUID = "0000180F-0000-1000-8000-00805F9B34FB";

    /**
     * Always false after a load, which is the flag DataManager's isAppInAlarMode checks.
     */
    @Ignore
    private boolean isAllarmed = false;

    /**
     * Boxed, so it stays null until a reading is set.
     */
    @Ignore
    private Integer mVBattery;


    public Tippy() {
    }

    public String getAvatar() {
        return avatar;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public String getBrokenMacAddress() {
        return brokenMacAddress;
    }

    public BluetoothGatt getBtGatt() {
        return btGatt;
    }

    public int getColor() {
        return color;
    }

    public String getCurrentFwVersion() {
        return currentFwVersion;
    }

    public String getIdB810() {
        return idB810;
    }

    public String getMac_address() {
        return mac_address;
    }

    public String getName() {
        return name;
    }

    public String getSerial_number() {
        return serial_number;
    }

    public int getStatus() {
        return status;
    }

    public String getTelephone_countries() {
        return telephone_countries;
    }

    public String getTelephone_names() {
        return telephone_names;
    }

    public String getTelephone_numbers() {
        return telephone_numbers;
    }

    public Integer getmVBattery() {
        return mVBattery;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isAllarmed() {
        return isAllarmed;
    }

    public boolean isBroken() {
        return isBroken;
    }

    public boolean isDisconnected() {
        return isDisconnected;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setAllarmed(boolean allarmed) {
        isAllarmed = allarmed;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }


    public void setBroken(boolean broken) {
        isBroken = broken;
    }

    public void setBrokenMacAddress(String brokenMacAddress) {
        this.brokenMacAddress = brokenMacAddress;
    }

    public void setBtGatt(BluetoothGatt btGatt) {
        this.btGatt = btGatt;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCurrentFwVersion(String currentFwVersion) {
        this.currentFwVersion = currentFwVersion;
    }

    public void setDisconnected(boolean disconnected) {
        isDisconnected = disconnected;
    }

    public void setIdB810(String idB810) {
        this.idB810 = idB810;
    }

    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSerial_number(String serial_number) {
        this.serial_number = serial_number;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTelephone_countries(String telephone_countries) {
        this.telephone_countries = telephone_countries;
    }

    public void setTelephone_names(String telephone_names) {
        this.telephone_names = telephone_names;
    }

    public void setTelephone_numbers(String telephone_numbers) {
        this.telephone_numbers = telephone_numbers;
    }

    public void setmVBattery(Integer mVBattery) {
        this.mVBattery = mVBattery;
    }

    public static String getTippyBatteryUuid() {
        return TIPPY_BATTERY_UUID;
    }
}
