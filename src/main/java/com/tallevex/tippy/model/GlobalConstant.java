/*
 * Gathers the string keys, broadcast action names, request codes and numeric limits that the app's
 * components share, so that a sender and its receiver use the same literal. Nothing here holds
 * state, and every member is a static final constant.
 */
package com.tallevex.tippy.model;

public class GlobalConstant {


    //USER PREFERENCES

    public static final String USER_PREFERENCES = "USER_PREFERENCES";
    /**
     * These are keys into stored user preferences. The stored key is the string value, not the
     * constant name, so UPREF_HAS_TUTORIAL_BEEN_SHOWN saves under a differently spelled key.
     * Changing any value here would lose settings that were saved before.
     */
    public static final String UPREF_IS_FIRST_CONFIGURATION = "UPREF_IS_FIRST_CONFIGURATION";
    public static final String UPREF_HAS_TUTORIAL_BEEN_SHOWN = "UPREF_ARE_TUTORIAL_SHOWN";
    public static final String UPREF_ALARM_SOUND = "UPREF_ALARM_SOUND";
    public static final String UPREF_ALARM_FLASH_ENABLE = "UPREF_ALARM_FLASH_ENABLE";

    //PRIVACY POLICY AND TERMS
    public static final String UPREF_ARE_TERMS_ACCEPTED = "UPREF_ARE_TERMS_ACCEPTED";
    /**
     * Preference key for the privacy version that was last checked.
     */
    public static final String LAST_PRIVACY_VERSION_CHECK = "LAST_PRIVACY_VERSION_CHECK";



    /**
     * Broadcast action and extra names that share a package-style prefix. Receivers match on the
     * exact string, so a sender and its receiver must use the same constant.
     */
    public static final String SCAN_FAST= "com.tallevex.tippy.ble.SCAN_FAST";
    public static final String MAC_FOR_DEVICE_TO_CONNECT= "com.tallevex.tippy.ble.MAC_FOR_DEVICE_TO_CONNECT";
    public static final String MAC_FOR_DEVICE_TO_REMOVE= "com.tallevex.tippy.ble.MAC_FOR_DEVICE_TO_REMOVE";
    public static final String MAC_FOR_DEVICE_TO_REQUEST_NOTIFY= "com.tallevex.tippy.ble.MAC_FOR_DEVICE_TO_REQUEST_NOTIFY";
    public static final String REMOVE_TIPPY= "com.tallevex.tippy.ble.REMOVE_TIPPY";
    public static final String SEARCH_FOR_KNOWN_DEVICES= "com.tallevex.tippy.ble.SEARCH_FOR_KNOWN_DEVICES";
    public static final String SHOW_STOP_SOUND_NOTIFICATION= "com.tallevex.tippy.ble.SHOW_STOP_SOUND_NOTIFICATION";
    public static final String STOP_ALARM_RINGTONE= "com.tallevex.tippy.ble.STOP_ALARM_RINGTONE";
    public static final String STOP_SERVICE= "com.tallevex.tippy.ble.STOP_SERVICE";
    public static final String DATASET_UPDATED= "com.tallevex.tippy.ble.DATASET_UPDATED";
    public static final String STOP_ALARM_SMS = "com.tallevex.tippy.ble.STOP_ALARM_SMS";
    public static final String STOP_BACKGROUND_SERVICE = "com.tallevex.tippy.ble.STOP_BACKGROUND_SERVICE";
    public static final String START_NOTIFICATION_FOR_NEW_TIPPY= "com.tallevex.tippy.ble.START_NOTIFICATION_FOR_NEW_TIPPY";
    public static final String SEARCH_SERIAL = "com.tallevex.tippy.ble.SEARCH_SERIAL";
    public static final String SMS_SENT = "com.tallevex.tippy.ble.SMS_SENT";
    public static final String SMS_STATUS = "com.tallevex.tippy.ble.SMS_STATUS";
    public static final String DISCONNECT_ALL = "com.tallevex.tippy.ble.DISCONNECT_ALL";
    public static final String DISCONNECT_ALL_UNKNOW = "com.tallevex.tippy.ble.DISCONNECT_ALL_UNKNOW";
    public static final String ACTION_CLOSE_ACTIVITY = "com.tallevex.tippy.closeactivity";

    /**
     * These action names have no package prefix, unlike the ones above.
     */
    public static final String ACTION_UPDATE_UI_ON_MODEL_CHANGE = "ACTION_UPDATE_UI_ON_MODEL_CHANGE";
    public static final String ACTION_START_ALARM_MODE = "ACTION_START_ALARM_MODE";
    public static final String ACTION_START_ALARM_MODE_NO_DIALOG = "ACTION_START_ALARM_MODE_NO_DIALOG";
    public static final String ACTION_START_CONNECTED_MODE = "ACTION_START_CONNECTED_MODE";
    public static final String ACTION_START_DISCONNECTED_MODE = "ACTION_START_DISCONNECTED_MODE";
    public static final String ACTION_START_CONNECTED_SEATED_MODE = "ACTION_START_CONNECTED_SEATED_MODE";
    public static final String ACTION_START_CONNECTED_NOT_SEAT_MODE = "ACTION_START_CONNECTED_NOT_SEAT_MODE";
    public static final String ACTION_TIPPY_FOUND = "com.tallevex.tippy.tippyfound";



    /**
     * Notification actions follow their own dotted naming.
     */
    public static final String ACTION_NOTIFICATION_STOP_SOUND = "action.notification.stopsound";
    public static final String ACTION_NOTIFICATION_PLAYING_ALARM_SOUND = "action.notification.play.alarm.sound";
    public static final String ACTION_NOTIFICATION_STOP_SENDING = "action.notification.stopsending";
    public static final String ACTION_NOTIFICATION_SENDING_SMS = "action.notification.sendingsms";

    public static final String ACTION_CONNECTION= "ACTION_START_ALARM_MODE";

    public static final String ACTION_BROKEN_DEVICE_FOUND = "ACTION_BROKEN_DEVICE_FOUND";
    public static final String ACTION_BATTERY_READ = "ACTION_BATTERY_READ";

    /**
     * Intent extra key for a MAC address.
     */
    public static final String EXTRA_ADDRESS = "extra.mac_address";




    //Firebase
    public static final String FCM_NOTIFICATION_PARAMS= "FCM_NOTIFICATION_PARAMS";
    /**
     * Preference keys for the messaging token and for whether that token has been stored.
     */
    public static final String FCM_TOKEN_STRING_PREFERENCES= "FCM_TOKEN_STRING_PREFERENCES";
    public static final String IS_FCM_TOKEN_STORED_IN_DB_PREFERENCES= "IS_FCM_TOKEN_STORED_IN_DB";
    public static final String IS_NOTIFICATION_ALERT_ACTIVE_PREFERENCES= "IS_NOTIFICATION_ALERT_ACTIVE_PREFERENCES ";

    /**
     * Message type codes are kept as strings, so incoming text must be compared to them with
     * equals, not as numbers.
     */
    public static final String FCM_TOO_MUCH_SMS="1";
    public static final String FCM_BANNED_USER="2";
    public static final String FCM_TEST = "505";
    /**
     * 40000 milliseconds, which is forty seconds.
     */
    public static final int SMS_TIMER_MS = 40000;




    public static final String SP_LAST_DATA_DOWNLOAD_EPOCH="SP_LAST_DATA_DOWNLOAD_EPOCH";

    public static final String BROADCAST_INTENT_PUSH_NOTIFICATION_FOREGROUND = "BROADCAST_INTENT_PUSH_NOTIFICATION_FOREGROUND";
    public static final String BROADCAST_INTENT_PUSH_NOTIFICATION_BACKGROUND = "BROADCAST_INTENT_PUSH_NOTIFICATION_BACKGROUND";


    /**
     * As with the preference keys, the value of PARAMS_TRUE_FALSE differs from its name, and only
     * the value travels in the intent.
     */
    public static final String PARAMS_TIPPY_ADDRESS = "PARAMS_TIPPY_ADDRESS";
    public static final String PARAMS_TRUE_FALSE = "PARAMS_START_STOP";

    /**
     * Permission request codes. Each must be distinct so that a permission result can be traced
     * back to the request that made it.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 0;
    public static final int MY_PERMISSIONS_REQUEST_GET_CAMERA_ACCESS = 1;
    public static final int MY_PERMISSIONS_REQUEST_GET_INTERNET_ACCESS = 3;


    public static final String  NO_MEMORY_PERMISSIONS= "no_memory_permissions_dialog";


    /**
     * Actions that report the outcome of the requirements check.
     */
    public static final String REQUIREMENTS_OK = "com.tallevex.tippy.REQUIREMENTS_OK";
    public static final String REQUIREMENTS_KO = "com.tallevex.tippy.REQUIREMENTS_KO";

    public static final String EXTRA_STATUS_TERMS = "extra.status.terms";

    /**
     * The plain labels "required" and "optional".
     */
    public static final String REQUIRED = "required";
    public static final String OPTIONAL = "optional";

    public static final String K_PREFERENCE_CURRENT_NOTIFICATION_PREFERENCES = "K_PREFERENCE_CURRENT_NOTIFICATION_PREFERENCES";


    //Battery
    public static final int CRITIC_BATTERY_LEVEL = 20;
    /**
     * The battery thresholds rise step by step: 20, 40, 60 and 90.
     */
    public static final int LOW_BATTERY_LEVEL = 40;
    public static final int MEDIUM_BATTERY_LEVEL = 60;
    public static final int HIGH_BATTERY_LEVEL = 90;


}
