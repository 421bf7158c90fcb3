/*
 * Runs as a sticky foreground service that keeps Bluetooth LE links to the saved Tippy devices,
 * turns their alarm-control notifications into connected, seated and not-seated states, and holds
 * the alarm outputs: notifications, volume, vibration, torch and the alarm SMS. Local broadcasts,
 * system broadcasts and EventBus events arrive through the receivers and the @Subscribe methods,
 * which start or stop scans. Scan results go to TippyScanCallback and DfuScanCallback.
 * GattCallback then reads serial, battery, firmware and alarm values in a timed chain. All paths
 * share the public fields and the DataManager Tippy list, keyed by device address, and the
 * scanning and bluetoothDisabled flags gate every startLeScan call.
 */
package com.tallevex.tippy.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.orm.SugarRecord;

import app.api.AuthSmsRequest;
import app.api.SmsSendListener;
import app.api.SmsSendErrorListener;
import app.api.VolleyHelper;
import app.ble.AlarmRunnable;
import app.ble.BleUuids;
import app.ble.DfuScanCallback;
import app.ble.LocationStartTask;
import app.ble.TippyScanCallback;
import app.callback.ResultCallback;
import fota.FotaManager;
import app.notice.message.DetailedMessage;
import app.notice.message.ErrorMessage;
import app.notice.message.InfoMessage;
import app.notice.message.NoticeMessage;
import app.notice.message.SuccessMessage;
import app.notice.message.WarningMessage;
import holder.BooleanValue;
import holder.IntValue;
import holder.Placeholder;
import app.location.LocationHelper;
import app.location.LocationHolder;
import app.permissions.PermissionChecker;
import app.util.EventLogger;
import app.util.NetworkUtils;
import app.util.VersionUtils;

import com.tallevex.tippy.MyApplication;
import com.tallevex.tippy.R;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.Tippy;
import com.tallevex.tippy.ui.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onResult handles only request code 20. For that code it reports the SMS request status as a
 * local broadcast and stores it in DataManager.
 */
public class AppForegroundService extends Service implements ResultCallback {

    public static final String logTag = AppForegroundService.class.getSimpleName();

    /**
     * Set to this in onCreate. The EventLogger calls and the location-mode check use it, so it is
     * null until onCreate has run.
     */
    public AppForegroundService serviceContext;

    public int minRssi = -90;
    /**
     * True while a pairing search for serialToConnect runs in low-latency mode. restartScan clears
     * it, and onCharacteristicRead adopts an unknown device only while it is set.
     */
    public boolean serialSearchActive = false;
    /**
     * Compared with the serial-number characteristic string of each unknown device. It is filled
     * from the SEARCH_SERIAL intent extra, so it keeps its earlier value when that intent carries
     * no extras.
     */
    public String serialToConnect;
    /**
     * Mirror of the adapter state, kept by updateBluetoothState and the state receiver.
     * startLeScan does nothing while it is true.
     */
    public boolean bluetoothDisabled = false;
    /**
     * Set before startScan and cleared by stopLeScan or by a failed start. startLeScan refuses to
     * run while it is true, so changing the mode needs a stop first.
     */
    public boolean scanning = false;
    /**
     * Mode of the last normal scan: BALANCED while the app process is at least STARTED, LOW_POWER
     * otherwise.
     */
    public int scanMode = ScanSettings.SCAN_MODE_BALANCED;
    /**
     * Address whose next connect or disconnect event GattCallback consumes instead of handling it
     * as a sensor. Each match clears it.
     */
    public String ignoredAddress;
    public boolean shouldConnect = false; // set by the scan callback: connect to the advertiser

    /**
     * Cleared when a location result arrives or when the search timer is cancelled.
     */
    public boolean locationRequested = false;
    /**
     * Repeats LocationStartTask. Only one instance is kept, and each SEARCH_FOR_KNOWN_DEVICES
     * replaces it.
     */
    public Timer searchTimer;

    /**
     * Both are set in manageScreenOffEvent when the screen goes off. alarmWakeupReceiver re-arms
     * the same PendingIntent each time it fires.
     */
    public AlarmManager alarmManager;
    public PendingIntent alarmIntent;

    public MyApplication application;

    public Map<String, BluetoothGatt> connectedGatts; // connected Gatts by address
    public ArrayList<String> connectingAddresses; // Addresses of Gatts being in connection step
    public ArrayList<BluetoothGatt> unknownGatts; // Gatts already connected with no associated Tippy serial
    /**
     * Last raw alarm-control value per address. It is stored on every notification and cleared
     * when the adapter turns off.
     */
    public HashMap<String, Integer> statusByAddress = new HashMap<>();
    /**
     * Debounce counters per address for onCharacteristicChanged. They count how many seated or
     * not-seated readings have arrived against the current status.
     */
    public HashMap<String, Integer> seatedCounts = new HashMap<>();
    public HashMap<String, Integer> notSeatCounts = new HashMap<>();
    /**
     * Holds at most the three newest results from manageLocationRequestResult, oldest first.
     */
    public LinkedList<Location> recentLocations = new LinkedList<>();
    /**
     * Latest location, formatted by getLocationString. It stays null until the first result
     * arrives.
     */
    public Location lastLocation;

    /**
     * Kept so that setVibration(false) can cancel the vibrator obtained by the last on call.
     */
    public Vibrator vibrator;
    /**
     * stopAlarm stops it, and restores the volume, only while it is playing.
     */
    public MediaPlayer alarmPlayer;
    /**
     * Pending request from a DetailedMessage. Its text is compared with a device address, and its
     * detail is passed to DataManager. It is consumed in onServicesDiscovered or dropped when an
     * update ends.
     */
    public DetailedMessage reconnectionRequest;
    /**
     * Set by onRequestPinUpdateEvent. onCharacteristicWrite matches its text against the writing
     * device's address and clears it on a successful write.
     */
    public NoticeMessage pinRequest;
    /**
     * Stored from InfoMessage and cleared on WarningMessage.
     */
    public InfoMessage firmwareUpdateStart;

    /**
     * Broadcast receiver
     */
    public final BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches the local broadcasts registered in onCreate by their action string. A
            // null action returns before any work.
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "com.tallevex.tippy.ble.SEARCH_SERIAL":
                    // Starts a pairing search. Earlier connection bookkeeping is dropped, then the
                    // scan is stopped, because startLeScan is a no-op while the scanning flag is
                    // set. A low-latency scan follows.
                    connectingAddresses.clear();
                    unknownGatts.clear();
                    if (intent.getExtras() != null) {
                        // The extra key mentions a MAC, but its value is used as a serial number
                        // and compared with the serial characteristic in onCharacteristicRead.
                        serialToConnect = intent.getExtras().getString("com.tallevex.tippy.ble.MAC_FOR_DEVICE_TO_CONNECT");
                    }
                    serialSearchActive = true;
                    stopLeScan(false);
                    startLeScan(ScanSettings.SCAN_MODE_LOW_LATENCY);
                    break;
                case "com.tallevex.tippy.ble.DISCONNECT_ALL":
                    disconnectAll();
                    break;
                case "com.tallevex.tippy.ble.REMOVE_TIPPY":
                    if (intent.getExtras() != null) {
                        String address = intent.getExtras().getString("com.tallevex.tippy.ble.MAC_FOR_DEVICE_TO_REMOVE");
                        // When no Tippy has this address, t is null; disconnectTippy ignores null,
                        // so no link is touched.
                        Tippy t = findTippyByAddress(address);
                        DataManager.getinstance().getTippyDataSet().remove(t);
                        disconnectTippy(t);
                    }
                    break;
                case "com.tallevex.tippy.ble.DISCONNECT_ALL_UNKNOW":
                    if (unknownGatts != null && unknownGatts.size() > 0) {
                        // Works on a copy because unknownGatts is cleared first. A GATT that some
                        // Tippy now holds as its btGatt (the same object) is spared; every other
                        // one is disconnected and closed. When the Tippy list is null, the pool is
                        // still cleared but nothing is closed.
                        ArrayList<BluetoothGatt> removeList = new ArrayList<>(unknownGatts);
                        unknownGatts.clear();

                        //make sure not to remove gatt that are now linked to connected tippy objects
                        if (DataManager.getinstance().getTippyDataSet() != null) {
                            ArrayList<BluetoothGatt> toNotDisconnect = new ArrayList<>();
                            for (Tippy tippy : DataManager.getinstance().getTippyDataSet()) {
                                for (BluetoothGatt gatt : removeList) {
                                    if (tippy.getBtGatt() != null && tippy.getBtGatt() == gatt) {
                                        toNotDisconnect.add(gatt);
                                    }
                                }
                            }
                            removeList.removeAll(toNotDisconnect);
                            for (BluetoothGatt gatt : removeList) {
                                closeGatt(gatt);
                            }
                        }
                    }
                    break;
                case "com.tallevex.tippy.ble.DATASET_UPDATED":
                    restartScan();
                    break;
                case "com.tallevex.tippy.ble.STOP_SERVICE":
                    // Order matters. The periodic check is removed first so it cannot start a new
                    // scan. Then scanning stops, the links close and the list empties. Only after
                    // that does the service leave the foreground and stop itself, which leads to
                    // onDestroy.
                    if (handler != null) {
                        handler.removeCallbacks(connectionCheck);
                    }
                    stopLeScan(false);
                    disconnectAll();
                    DataManager.getinstance().getTippyDataSet().clear();
                    stopForeground(true);
                    stopSelf();
                    break;
                case "com.tallevex.tippy.ble.SEARCH_FOR_KNOWN_DEVICES":
                    // Only one search timer exists at a time. The first LocationStartTask runs
                    // after 1 s, then repeats every LocationHelper.TIMEOUT_MILLIS.
                    cancelSearchTimer();
                    searchTimer = new Timer();
                    searchTimer.schedule(new LocationStartTask(AppForegroundService.this), 1000L, LocationHelper.TIMEOUT_MILLIS);
                    restartScan();
                    break;
                case "com.tallevex.tippy.ble.STOP_ALARM_SMS":
                    // Both stop actions end the whole alarm in the same way. onStartCommand turns
                    // the notification buttons into these broadcasts.
                    stopAlarm(AppForegroundService.this);
                    break;
                case "com.tallevex.tippy.ble.STOP_ALARM_RINGTONE":
                    stopAlarm(AppForegroundService.this);
                    break;
                case "com.tallevex.tippy.ble.SHOW_STOP_SOUND_NOTIFICATION":
                    // Id 2 shows the alarm text with a stop-sound action.
                    updateForegroundNotification(2);
                    break;
                case "com.tallevex.tippy.REQUIREMENTS_OK":
                    // Id 0 rebuilds the plain status notification, whose text reflects
                    // PermissionChecker.hasAllRequirements.
                    updateForegroundNotification(0);
                    restartScan();
                    break;
                case "com.tallevex.tippy.REQUIREMENTS_KO":
                    updateForegroundNotification(0);
                    break;
            }
        }
    };

    public final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives the system broadcasts for screen, adapter state and location providers.
            // Each block below tests the action on its own.
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals(Intent.ACTION_SCREEN_OFF) || action.equals(Intent.ACTION_SCREEN_ON)) {
                // Posts true for screen on and false for screen off. manageScreenOffEvent picks
                // this up to arm or cancel the wake-up alarm clock.
                EventBus.getDefault().post(new BooleanValue(action.equals(Intent.ACTION_SCREEN_ON)));
            }

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                // Posts the raw adapter state to EventBus and refreshes the foreground
                // notification before acting on the state.
                EventBus.getDefault().post(new IntValue(state));
                updateForegroundNotification(0);

                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        // The flag is refreshed first because startLeScan below returns at once
                        // while bluetoothDisabled is true.
                        updateBluetoothState();
                        stopLeScan(true); // forced to reset eventually missed states
                        // reset mode
                        if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() != null) {
                            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(scanCallback);
                        }
                        // A pairing search that was running when the adapter went off resumes in
                        // low-latency mode; otherwise the normal scan starts. The name-filtered
                        // scan for known devices restarts in both cases.
                        if (serialSearchActive) {
                            serialSearchActive = true;
                            stopLeScan(false);
                            startLeScan(ScanSettings.SCAN_MODE_LOW_LATENCY);
                        } else {
                            restartScan();
                        }
                        startKnownDeviceScan();

                        EventLogger.log(serviceContext, 14, "", "", 0L, "", true);
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        stopLeScan(false);
                        scanning = false;
                        bluetoothDisabled = true;
                        break;

                    case BluetoothAdapter.STATE_OFF:
                        // reset last states pool
                        if (connectingAddresses != null)
                            connectingAddresses.clear();
                        if (unknownGatts != null)
                            unknownGatts.clear();
                        if (statusByAddress != null)
                            statusByAddress.clear();

                        bluetoothDisabled = true;

                        // delay adapting UI
                        new Timer().schedule(new TimerTask() {
                            public void run() {
                                if (bluetoothDisabled) {
                                    for (Tippy t : DataManager.getinstance().getTippyDataSet()) {
                                        t.setStatus(-1);
                                        if (t.getBtGatt() != null) {
                                            t.setBtGatt(null);
                                        }
                                    }
                                }
                            }
                        }, 500L);

                        EventLogger.log(serviceContext, 15, "", "", 0L, "", true);
                        // Removes the notifications this app has posted.
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.cancelAll();
                        }
                        break;
                }
            }

            if (action.matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                updateForegroundNotification(0);
                EventBus.getDefault().post(new Placeholder());

                // An unreadable LOCATION_MODE setting leaves locationEnabled false, so it is
                // logged the same way as disabled location.
                boolean locationEnabled = false;
                try {
                    locationEnabled = Settings.Secure.getInt(serviceContext.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                if (locationEnabled) {
                    EventLogger.log(serviceContext, 13, "", "", 0L, "", true);
                } else {
                    EventLogger.log(serviceContext, 12, "", "", 0L, "", true);
                }

            }
        }
    };

    public Handler handler; // timer handler for the thread that checks connection status
    /**
     * Runs on the main looper and posts itself again 1,500,000 ms (25 minutes) later from the
     * finally block, so the next run is scheduled even when the body throws. A running normal scan
     * is stopped. Otherwise a scan starts when any Tippy has no GATT. A serial search is never
     * stopped here.
     */
    public Runnable connectionCheck = new Runnable() {
        @Override
        public void run() {
            try {
                if (BluetoothAdapter.getDefaultAdapter() != null) {
                    if (scanning && !serialSearchActive) {
                        stopLeScan(false);
                    } else {
                        boolean rescan = false;
                        for (Tippy t : DataManager.getinstance().getTippyDataSet()) {
                            if (t.btGatt == null) {
                                rescan = true;
                            }
                        }
                        if (rescan) {
                            // The mode follows visibility: BALANCED while the process lifecycle is
                            // at least STARTED, LOW_POWER in the background.
                            scanMode = ProcessLifecycleOwner.get().getLifecycle().getCurrentState().compareTo(Lifecycle.State.STARTED) >= 0 ? ScanSettings.SCAN_MODE_BALANCED : ScanSettings.SCAN_MODE_LOW_POWER;
                            startLeScan(scanMode);
                        }
                    }
                }
            } finally {
                handler.postDelayed(connectionCheck, 1500000L);
            }
        }
    };

    /**
     * Wake-up alarm receiver: restarts the LE scan and re-arms the alarm clock
     */
    public BroadcastReceiver alarmWakeupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fires from the alarm clock set while the screen is off. It restarts a LOW_POWER scan
            // on scanCallback by calling the scanner directly, so the scanning flag is left as it
            // was. Then it books the next alarm 90,000 ms (90 s) ahead, so these scans repeat
            // until the screen turns on and manageScreenOffEvent cancels the alarm.
            if (BluetoothAdapter.getDefaultAdapter() != null) {
                ArrayList<ScanFilter> filterList = new ArrayList<>();
                ScanFilter.Builder sf = new ScanFilter.Builder();
                if (NetworkUtils.needsSamsungFilter() && Build.MANUFACTURER.toUpperCase().equals("SAMSUNG")) {
                    // On the manufacturer checked here, the filter requires manufacturer data
                    // under id 76 with any content. Elsewhere the single empty filter matches
                    // every advertiser.
                    sf.setManufacturerData(76, new byte[0]);
                }
                filterList.add(sf.build());
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                        .build();
                if (BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() != null) {
                    BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(scanCallback);
                    BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(filterList, settings, scanCallback);
                }
            }

            AlarmManager.AlarmClockInfo nextAlarmClock = new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 90000L, alarmIntent);
            if (alarmManager != null) {
                alarmManager.setAlarmClock(nextAlarmClock, alarmIntent);
            }
        }
    };

    public ScanCallback knownDevicesScanCallback;
    public ScanCallback scanCallback;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Setup order matters. The foreground notification is posted first, then the receivers and
        // EventBus are registered. The scan callbacks must exist before updateBluetoothState and
        // the first connectionCheck run, which can start a scan. The Tippy list is restored from
        // the database last.
        application = (MyApplication) getApplication();
        serviceContext = this;

        updateForegroundNotification(0);
        // subscribe for changes in adapter, location and screen
        IntentFilter serviceFilter = new IntentFilter();
        serviceFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        serviceFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        serviceFilter.addAction(Intent.ACTION_SCREEN_OFF);
        serviceFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(bluetoothStateReceiver, serviceFilter);

        // subscribe local broadcast for internal events
        IntentFilter eventsFilter = new IntentFilter();
        eventsFilter.addAction("com.tallevex.tippy.ble.SCAN_FAST");
        eventsFilter.addAction("com.tallevex.tippy.ble.SEARCH_FOR_KNOWN_DEVICES");
        eventsFilter.addAction("com.tallevex.tippy.ble.SEARCH_SERIAL");
        eventsFilter.addAction("com.tallevex.tippy.ble.DISCONNECT_ALL");
        eventsFilter.addAction("com.tallevex.tippy.ble.DISCONNECT_ALL_UNKNOW");
        eventsFilter.addAction("com.tallevex.tippy.ble.STOP_SERVICE");
        eventsFilter.addAction("com.tallevex.tippy.ble.STOP_ALARM_SMS");
        eventsFilter.addAction("com.tallevex.tippy.ble.STOP_ALARM_RINGTONE");
        eventsFilter.addAction("com.tallevex.tippy.ble.SHOW_STOP_SOUND_NOTIFICATION");
        eventsFilter.addAction("com.tallevex.tippy.ble.DATASET_UPDATED");
        eventsFilter.addAction("com.tallevex.tippy.ble.REMOVE_TIPPY");
        eventsFilter.addAction("com.tallevex.tippy.ble.START_NOTIFICATION_FOR_NEW_TIPPY");
        eventsFilter.addAction("com.tallevex.tippy.REQUIREMENTS_OK");
        eventsFilter.addAction("com.tallevex.tippy.REQUIREMENTS_KO");
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, eventsFilter);

        IntentFilter alarmFilters = new IntentFilter("com.tallevex.babyseat_wakeupAlarm");
        registerReceiver(alarmWakeupReceiver, alarmFilters);

        EventBus.getDefault().register(this);

        // Must be created before connectionCheck runs below, because startLeScan passes
        // scanCallback to the scanner.
        scanCallback = new TippyScanCallback(this);
        knownDevicesScanCallback = new DfuScanCallback(this);

        updateBluetoothState();

        // timer for check BT_ENABLED and tippy connection status
        if (handler == null) {
            // The handler is created once. Calling connectionCheck.run() directly starts the
            // 25-minute cycle with an immediate check.
            handler = new Handler(Looper.getMainLooper());
            connectionCheck.run();
        }

        if (DataManager.getinstance().getTippyDataSet() != null) {
            sendLocalBroadcast("ACTION_UPDATE_UI_ON_MODEL_CHANGE");
        }

        // log
        EventLogger.log(serviceContext, 7, "", "", 0L, "", true);

        // restore model from sugar
        if (DataManager.getinstance().getTippyDataSet().isEmpty()) {
            // Loads the saved Tippy rows only when the in-memory list is empty, so an existing
            // list is kept when the service is created again.
            DataManager.getinstance().setTippyDataSet(SugarRecord.listAll(Tippy.class));
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the periodic check and the name-filtered scan, unregisters the three receivers and
        // the EventBus subscriber, cancels the search timer, and removes any pending
        // LocationHelper callback.
        if (handler != null) {
            handler.removeCallbacks(connectionCheck);
        }
        if (BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() != null) {
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(knownDevicesScanCallback);
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        unregisterReceiver(bluetoothStateReceiver);
        unregisterReceiver(alarmWakeupReceiver);
        EventBus.getDefault().unregister(this);

        cancelSearchTimer();

        LocationHelper locationHelper = LocationHelper.instance;
        FusedLocationProviderClient fusedLocation = createLocationClient();
        LocationCallback locationCallback = locationHelper.locationCallback;
        if (locationCallback != null)
            fusedLocation.removeLocationUpdates(locationCallback);
        locationHelper.locationCallback = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, including the restart with a null intent that START_STICKY allows.
        // The connection lists are replaced each time, so addresses recorded earlier are
        // forgotten.
        updateBluetoothState();

        // clear lists for possible restart
        connectingAddresses = new ArrayList<>();
        unknownGatts = new ArrayList<>();

        if (intent != null && intent.getAction() != null) {
            // These actions come from the buttons of notifications 1 and 2. They are relayed as
            // local broadcasts to actionReceiver, which stops the alarm.
            if (intent.getAction().equals("action.notification.stopsending")) {
                sendLocalBroadcast("com.tallevex.tippy.ble.STOP_ALARM_SMS");
            }
            if (intent.getAction().equals("action.notification.stopsound")) {
                sendLocalBroadcast("com.tallevex.tippy.ble.STOP_ALARM_RINGTONE");
            }
        }

        restartScan(); // search for known Tippy devices
        startKnownDeviceScan();
        return START_STICKY;
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(name);
    }

    /**
     * Ends any serial search and starts a normal scan. The stop happens only when a serial search
     * was active. If a normal scan is already flagged as running, startLeScan returns and that
     * scan keeps its earlier mode.
     */
    public void restartScan() {
        if (serialSearchActive) {
            stopLeScan(false);
        }
        serialSearchActive = false;
        scanMode = ProcessLifecycleOwner.get().getLifecycle().getCurrentState().compareTo(Lifecycle.State.STARTED) >= 0 ? ScanSettings.SCAN_MODE_BALANCED : ScanSettings.SCAN_MODE_LOW_POWER;
        startLeScan(scanMode);
    }

    /**
     * Produces "latitude,longitude" from lastLocation, for example "45.07,7.68". Without a
     * location it returns the marker "nolocation", which sendAlarmSms checks for.
     */
    public String getLocationString() {
        String locationStr;

        if (lastLocation != null) {
            locationStr = lastLocation.getLatitude() + "," + lastLocation.getLongitude();
        } else {
            locationStr = "nolocation";
        }
        return locationStr;
    }


    @Subscribe
    public void manageScreenOffEvent(BooleanValue event) {
        if (NetworkUtils.useNetworkCapabilities()) {
            if (!event.flag) {

                alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.tallevex.babyseat_wakeupAlarm"), 0);

                AlarmManager.AlarmClockInfo nextAlarmClock = new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 90000L, alarmIntent);
                if (alarmManager != null) {
                    alarmManager.setAlarmClock(nextAlarmClock, alarmIntent);
                }

            } else {
                if (alarmManager != null && alarmIntent != null) {
                    alarmIntent.cancel();
                    alarmManager.cancel(alarmIntent);
                }
            }
        }
    }

    public final FusedLocationProviderClient createLocationClient() {
        return LocationServices.getFusedLocationProviderClient(this);
    }

    /**
     * Sends an action with no extras through LocalBroadcastManager, so only receivers in this
     * process see it.
     */
    public final void sendLocalBroadcast(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Adds the address as PARAMS_TIPPY_ADDRESS only for the actions listed. Any other action is
     * sent without it.
     */
    public final void broadcastTippyAction(String action, String address) {
        Intent intent = new Intent(action);
        switch (action) {
            case "ACTION_START_CONNECTED_NOT_SEAT_MODE":
            case "ACTION_START_CONNECTED_SEATED_MODE":
            case "ACTION_START_ALARM_MODE":
            case "ACTION_START_ALARM_MODE_NO_DIALOG":
            case "ACTION_START_CONNECTED_MODE":
            case "ACTION_START_DISCONNECTED_MODE":
            case "ACTION_BROKEN_DEVICE_FOUND":
            case "ACTION_BATTERY_READ":
                intent.putExtra("PARAMS_TIPPY_ADDRESS", address);
                break;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns false when the device has no adapter as well as when Bluetooth is off.
     */
    public static boolean isBluetoothEnabled(AppForegroundService service) {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        return defaultAdapter != null && defaultAdapter.isEnabled();
    }

    /**
     * Starts the normal scan on scanCallback only when an adapter exists, Bluetooth is not flagged
     * as disabled and no scan is flagged as running; otherwise the call is dropped silently. The
     * flag is set before the start and reset when fine-location permission is missing or no
     * scanner is available.
     */
    public final void startLeScan(int requestedMode) {

        if (BluetoothAdapter.getDefaultAdapter() != null && !bluetoothDisabled && !scanning) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Permission is granted
                scanning = true;
                ArrayList<ScanFilter> filterList = new ArrayList<>();
                ScanFilter.Builder sf = new ScanFilter.Builder();

                if (NetworkUtils.needsSamsungFilter()) {
                    if (Build.MANUFACTURER.toUpperCase().equals("SAMSUNG")) {
                        sf.setManufacturerData(76, new byte[0]);
                    }
                }
                filterList.add(sf.build());
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(requestedMode)
                        .build();

                if (BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() != null) {
                    BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(filterList, settings, scanCallback);
                } else {
                    scanning = false;
                }
            } else {
                scanning = false;
            }
        }
    }

    /**
     * With skipChecks false, it stops only when the scanning flag is set. With true, it stops
     * regardless, which clears a scan the flag has lost track of. The flag is cleared only when
     * the stop is actually issued.
     */
    public final void stopLeScan(boolean skipChecks) {
        if (BluetoothAdapter.getDefaultAdapter() != null && (scanning || skipChecks)
                && BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() != null) {
            if (scanCallback != null) {
                BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(scanCallback);
                scanning = false;
            }
        }
    }

    /**
     * Runs a LOW_POWER scan on knownDevicesScanCallback for advertisers named B810DFU. The
     * callback is stopped first because the platform rejects starting a scan with a callback that
     * is already registered. This scan does not touch the scanning flag.
     */
    public final void startKnownDeviceScan() {
        ArrayList<ScanFilter> filterList = new ArrayList<>();
        ScanFilter.Builder sf = new ScanFilter.Builder();
        sf.setDeviceName("B810DFU");
        filterList.add(sf.build());
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build();
        if (BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() != null) {
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(knownDevicesScanCallback);
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(filterList, settings, knownDevicesScanCallback);
        }
    }

    /**
     * Cancels and purges the LocationStartTask timer and clears locationRequested. It does nothing
     * when no timer exists.
     */
    public final void cancelSearchTimer() {
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer.purge();
            searchTimer = null;
            locationRequested = false;
        }
    }

    /**
     * Closes each Tippy's link through disconnectTippy. The Tippy objects stay in the list.
     */
    public void disconnectAll() {
        for (Tippy tippy : DataManager.getinstance().getTippyDataSet()) {
            disconnectTippy(tippy);
        }
    }

    /**
     * Linear search of the DataManager list. It returns the first Tippy whose mac_address equals
     * address, or null, which is also the result for a null address.
     */
    public final Tippy findTippyByAddress(String address) {
        Tippy tippyToFind = null;
        for (Tippy tippy : DataManager.getinstance().getTippyDataSet()) {
            if (tippy.mac_address != null && tippy.mac_address.equals(address)) {
                tippyToFind = tippy;
                break;
            }
        }
        return tippyToFind;

    }

    /**
     * Turns off alarm-control notifications locally and writes the disable value to the client
     * configuration descriptor. It then disconnects and closes the GATT and clears btGatt. Each
     * notification step is skipped when the service, characteristic or descriptor is missing. A
     * null Tippy, or one without a GATT, is left alone.
     */
    public final void disconnectTippy(Tippy tippy) {
        if (tippy != null) {
            if (tippy.btGatt != null) {
                // set char notification off
                BluetoothGattService service = null;
                if (tippy.btGatt != null) {
                    service = tippy.btGatt.getService(BleUuids.TIPPY_SERVICE);
                }
                if (service != null) {
                    BluetoothGattCharacteristic gc = service.getCharacteristic(BleUuids.ALARM_CONTROL_CHAR);
                    if (gc != null) {
                        tippy.btGatt.setCharacteristicNotification(gc, false);
                        BluetoothGattDescriptor descriptor = gc.getDescriptor(BleUuids.CLIENT_CONFIG_DESCRIPTOR);
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                            tippy.btGatt.writeDescriptor(descriptor);
                        }
                    }
                }
                closeGatt(tippy.btGatt);
                tippy.btGatt = null;
            }
        }
    }

    /**
     * Disconnects before closing. A NullPointerException thrown from the GATT is caught and
     * printed.
     */
    public final void closeGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (NullPointerException ne) {
                ne.printStackTrace();
            }
        }
    }

    /**
     * Refreshes the bluetooth disabled flag from the adapter state
     */
    public final void updateBluetoothState() {
        // With no adapter, the flag keeps its current value.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            return;
        }

        bluetoothDisabled = !isBluetoothEnabled(this);
    }

    @Subscribe
    public void manageLocationRequestResult(LocationHolder event) {
        lastLocation = event.location;

        LocationHelper locationHelper = LocationHelper.instance;
        FusedLocationProviderClient fusedLocation = createLocationClient();
        LocationCallback locationCallback = locationHelper.locationCallback;
        if (locationCallback != null) {
            fusedLocation.removeLocationUpdates(locationCallback);
        }
        locationHelper.locationCallback = null;

        //Notify disable progress bar
        if (locationRequested) {
            locationRequested = false;
        }

        recentLocations.add(lastLocation);
        if (recentLocations.size() > 3) {
            recentLocations.removeFirst();
        }
    }

    /**
     * Blinks the torch while flashRunning is true. The first toggle comes 300 ms after an on call,
     * then the torch flips every 300 ms. An off call clears flashRunning, and the runnable still
     * posted sees this on its next run and switches the torch off. Nothing blinks when the
     * preference is off or the battery is at 5% or below.
     */
    public final void setFlashlight(boolean on) {
        flashRunning = on;

        boolean alarmFlashEnabled = MyApplication.getApplicationSharedPreferences().getBoolean("UPREF_ALARM_FLASH_ENABLE", false);

        // No flash set from preferences
        if (!alarmFlashEnabled) {
            return;
        }

        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
        // Example: level 4 of scale 100 gives 4.0, which is at or below 5, so the flash stays off.
        // When the sticky battery intent is missing, both values are -1 and the result is 100.
        float batteryLevel = (level / (float) scale) * 100;
        if ((int) batteryLevel <= 5) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            try {
                // The torch of the first camera in the list is used.
                final String cameraId = cameraManager.getCameraIdList()[0];
                torchHandler = new Handler(Looper.getMainLooper());
                Runnable torchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cameraManager.setTorchMode(cameraId, torchOn);
                            torchOn = !torchOn;
                            if (flashRunning) {
                                torchHandler.postDelayed(this, 300);
                            } else {
                                cameraManager.setTorchMode(cameraId, false);
                                torchHandler.removeCallbacks(this);
                            }
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }
                    }
                };
                if (on) {
                    torchHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            torchRunnable.run();
                        }
                    }, 300);
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Next torch state to set. It is flipped after each toggle, so the torch alternates on and
     * off.
     */
    public boolean torchOn = true;
    public boolean flashRunning = false;
    public Handler torchHandler;

    /**
     * True only while a reconnection request is pending and the device reports the name B810DFU. A
     * null device or a null name gives false.
     */
    public static boolean isDfuDevice(AppForegroundService service, BluetoothDevice dev) {
        boolean fotaCandidate = false;

        if (service.reconnectionRequest != null) {
            String deviceName = dev != null ? dev.getName() : null;
            if (!TextUtils.isEmpty(deviceName) && deviceName.equals("B810DFU")) {
                fotaCandidate = true;
            }
        }

        return fotaCandidate;
    }

    public final void setVibration(boolean turnOn) {
        if (turnOn) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // The pattern starts at once and gives five 100 ms pulses, each followed by 500 ms of
            // pause. Repeat index 0 loops the whole 3,000 ms pattern until setVibration(false)
            // cancels it.
            long[] pattern = {0, 100, 500, 100, 500, 100, 500, 100, 500, 100, 500};
            if (vibrator != null) {
                vibrator.vibrate(pattern, 0);
            }
        } else {
            if (vibrator != null) {
                vibrator.cancel();
            }
        }
    }

    public static void stopAlarm(AppForegroundService context) {
        // Ends an alarm on every output. One event is logged for the first alarmed Tippy found,
        // and then every Tippy's alarmed flag is cleared.
        context.alarmActive = false;
        if (context.alarmTimer != null) {
            // A cancelled java.util.Timer cannot schedule again, so code that starts a new alarm
            // has to put new Timer objects in these fields.
            context.alarmTimer.cancel();
        }

        if (context.alarmSmsTimer != null) {
            context.alarmSmsTimer.cancel();
        }
        DataManager.getinstance().setAlarmProgressBarCounter(0);
        if (context.alarmPlayer != null) {
            if (context.alarmPlayer.isPlaying()) {
                context.alarmPlayer.stop();
                context.setAlarmVolume(false);
            }
        }
        context.setFlashlight(false);
        context.setVibration(false);
        context.updateForegroundNotification(0);
        for (Tippy t : DataManager.getinstance().getTippyDataSet()) {
            if (t.isAllarmed()) {
                EventLogger.log(context.serviceContext, 4, t.getSerial_number(), context.getLocationString(), 0L, "", true);
                break;
            }
        }

        for (Tippy t : DataManager.getinstance().getTippyDataSet()) {
            t.setAllarmed(false);
        }

    }

    /**
     * Volume saved by setAlarmVolume(true) and written back by setAlarmVolume(false). Which stream
     * it belongs to depends on the branch taken.
     */
    public int savedVolume = 0;
    /**
     * Checked when a sensor reconnects, so that a running alarm is stopped; stopAlarm clears it.
     */
    public boolean alarmActive = false;
    public Timer alarmTimer = new Timer();
    public Timer alarmSmsTimer = new Timer();

    /**
     * With alarm true, it saves the current volume and raises the stream to half its maximum or
     * the saved level, whichever is higher. With false, it writes the saved level back. Example:
     * maximum 15 and saved 3 give 15 / 2 = 7; a saved 10 stays 10.
     */
    public final void setAlarmVolume(Boolean alarm) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
            return;

        if (alarm) savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Marshmallow
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Policy access is checked because, without it, changing the ring volume can throw a
            // SecurityException while Do Not Disturb is on.
            if (nm != null && nm.isNotificationPolicyAccessGranted()) {
                int newVolume = Math.max(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING) / 2, savedVolume);
                audioManager.setStreamVolume(AudioManager.STREAM_RING, alarm ? newVolume : savedVolume, 0);
            } else { // no Policy Access granted
                // Without notification policy access, the music stream is raised and restored instead of
                // the ring stream. A SecurityException leaves the volume unchanged.
                try {
                    if (alarm) savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    int newVolume = Math.max(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, savedVolume);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, alarm ? newVolume : savedVolume, 0);
                } catch (SecurityException se) {
                    // volume change not permitted
                }
            }
        } else {
            int newVolume = Math.max(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING) / 2, savedVolume);
            audioManager.setStreamVolume(AudioManager.STREAM_RING, alarm ? newVolume : savedVolume, 0);
        } // Pre-Marshmallow phones
    }

    /**
     * Callback for Tippy actions
     */
    public final GattCallback gattCallback = new GattCallback();

    /**
     * Handles the GATT events. Each event is matched to a Tippy, or to the pools, by the device
     * address.
     */
    public class GattCallback extends BluetoothGattCallback {
        public final AppForegroundService service = AppForegroundService.this;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            if (newState == BluetoothGatt.STATE_CONNECTED) { // we are connected to Tippy

                // The connect event of the probed DFU address is dropped: the device is reported
                // as broken once, and the field is cleared.
                if (ignoredAddress != null) {
                    if (ignoredAddress.equals(gatt.getDevice().getAddress())) {
                        broadcastTippyAction("ACTION_BROKEN_DEVICE_FOUND", gatt.getDevice().getAddress());
                        ignoredAddress = null;
                        return;
                    }
                }

                // A connected link moves from connectingAddresses to connectedGatts, which is
                // created on first use. A known Tippy gets status 0 and its alarm is cleared,
                // which stops a running alarm. An unknown device goes to unknownGatts. Service
                // discovery starts in both cases.
                connectingAddresses.remove(gatt.getDevice().getAddress());
                if (connectedGatts == null) {
                    connectedGatts = new HashMap<>();
                }
                connectedGatts.put(gatt.getDevice().getAddress(), gatt);

                Tippy tippy = findTippyByAddress(gatt.getDevice().getAddress());

                if (tippy == null) {
                    unknownGatts.add(gatt);
                } else {
                    tippy.setDisconnected(false);
                    broadcastTippyAction("ACTION_START_CONNECTED_MODE", tippy.getMac_address());
                    tippy.setStatus(0);
                    showNotification(AppForegroundService.this, getResources().getString(R.string.tippy_connected));
                    tippy.setAllarmed(false);
                    if (alarmActive) {
                        stopAlarm(AppForegroundService.this);
                        EventLogger.log(serviceContext, 3, tippy.getSerial_number(), getLocationString(), 0L, "", true);
                    }

                    //Log event
                    EventLogger.log(serviceContext, 0, tippy.getSerial_number(), getLocationString(), 0L, "", true);
                }

                gatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                if (ignoredAddress != null) {
                    if (ignoredAddress.equals(gatt.getDevice().getAddress())) {
                        ignoredAddress = null;
                        return;
                    }
                }

                // On disconnect, the address leaves every pool.
                connectingAddresses.remove(gatt.getDevice().getAddress());
                unknownGatts.remove(gatt);
                if (connectedGatts != null) {
                    connectedGatts.remove(gatt.getDevice().getAddress());
                }
                Tippy t = findTippyByAddress(gatt.getDevice().getAddress());
                if (t != null) {
                    //Log event
                    EventLogger.log(serviceContext, 1, t.getSerial_number(), getLocationString(), 0L, "", true);
                    // Status 133 is handled by disconnectTippy, which also turns off notifications
                    // before closing. Any other status marks the Tippy disconnected and closes the
                    // link. If the Tippy is active, AlarmRunnable then starts on its own thread.
                    if (status != 133) {
                        t.setDisconnected(true);

                        gatt.disconnect();
                        gatt.close();
                        t.setBtGatt(null);

                        if (t.active) {
                            new Thread(new AlarmRunnable(this, t)).start();
                        }
                    } else {
                        disconnectTippy(t);
                    }


                    // A scan restarts to find the sensor again, unless Bluetooth is off or a scan
                    // already runs.
                    if (!bluetoothDisabled && !scanning) {
                        restartScan();
                    }
                } else {
                    // Unknown tippy: this is not part of the app accepted list. Its GATT is closed
                    // on every status, since no list holds it any more.
                    gatt.close();
                }
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Only successful discovery starts the read chain. The reads are spread out: serial
            // now, battery at 300 ms, firmware at 900 ms, and the reconnection match at 2300 ms. A
            // GATT link runs one request at a time and refuses a read issued while another is
            // pending. Each Timer runs its task on its own thread.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // Read serial number
                if (gatt != null) {
                    BluetoothGattService deviceInfoService = gatt.getService(BleUuids.DEVICE_INFO_SERVICE);
                    if (deviceInfoService != null) {
                        BluetoothGattCharacteristic serialCharacteristic = deviceInfoService.getCharacteristic(BleUuids.SERIAL_NUMBER_CHAR);
                        if (serialCharacteristic != null) {
                            gatt.readCharacteristic(serialCharacteristic);
                        }
                    }
                }

                // need to wait for serial read
                new Timer().schedule(new TimerTask() {
                    public void run() {
                        // battery read
                        BluetoothGattService service = gatt.getService(BleUuids.BATTERY_SERVICE);
                        if (service != null) {
                            BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.BATTERY_LEVEL_CHAR);
                            if (characteristic != null) {
                                gatt.readCharacteristic(characteristic);
                            }
                        }
                    }
                }, 300);

                // firmware read
                new Timer().schedule(new TimerTask() {
                    public void run() {
                        BluetoothGattService service = gatt.getService(BleUuids.DEVICE_INFO_SERVICE);
                        if (service != null) {
                            BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.FIRMWARE_REVISION_CHAR);
                            if (characteristic != null) {
                                gatt.readCharacteristic(characteristic);
                            }
                        }
                    }
                }, 900);

                // match a DFU device against the pending reconnection request
                new Timer().schedule(new TimerTask() {
                    public void run() {
                        BluetoothDevice device = gatt.getDevice();
                        if (reconnectionRequest != null && device != null) {
                            String devName = device.getName();
                            String devAddress = device.getAddress();

                            boolean isFotaDevice = !TextUtils.isEmpty(devName) && devName.equals("B810DFU");
                            boolean matchAddress = !TextUtils.isEmpty(devAddress) && devAddress.equals(reconnectionRequest.text);
                            // The device counts when its name is B810DFU or its address equals the
                            // request text. Its address then goes to
                            // DataManager.setDeviceBrokenMacAddress with the request detail, and
                            // an ErrorMessage is posted once, because the request is consumed.
                            if (isFotaDevice || matchAddress) {
                                // Add MAC address to list
                                DataManager.getinstance().setDeviceBrokenMacAddress(reconnectionRequest.detail, devAddress);
                                EventBus.getDefault().post(new ErrorMessage(device.getAddress()));
                                // consume request
                                reconnectionRequest = null;
                            }
                        }
                    }

                }, 2300);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            // Null for a device not yet in the list. Results are matched by UUID. The firmware and
            // alarm-status branches issue the next read, so the chain runs firmware, then alarm
            // status, then alarm config.
            Tippy tippy = findTippyByAddress(gatt.getDevice().getAddress());

            if (characteristic.getUuid().equals(BleUuids.SERIAL_NUMBER_CHAR)) {

                // During a pairing search, an unknown device whose serial equals serialToConnect
                // becomes DataManager's new Tippy. Its notifications are enabled, and the link is
                // closed if that fails. Then tippyfound is broadcast and restartScan ends the
                // search. A serial that does not match is ignored.
                if (tippy == null && serialSearchActive) {
                    if (characteristic.getStringValue(0).equals(serialToConnect)) {
                        Tippy t = new Tippy();
                        t.setBtGatt(gatt);
                        t.setMac_address(gatt.getDevice().getAddress());
                        t.setSerial_number(serialToConnect);
                        DataManager.getinstance().setNewTippy(t);
                        if (!enableNotifications(AppForegroundService.this, gatt)) {
                            closeGatt(gatt);
                        }
                        sendLocalBroadcast("com.tallevex.tippy.tippyfound");
                        restartScan();
                    }
                } else {
                    // Known devices, and any device read while no search runs, get notifications
                    // enabled. On failure, disconnectTippy closes a known Tippy's link and does
                    // nothing for a null one.
                    boolean enabled = enableNotifications(AppForegroundService.this, gatt);
                    if (!enabled) {
                        disconnectTippy(tippy);
                    }
                }
            }

            if (characteristic.getUuid().equals(BleUuids.BATTERY_LEVEL_CHAR)) {


                if (tippy != null) {
                    // The UINT8 at offset 0 is stored as the battery level. Below 20, a
                    // notification names the Tippy and an event is logged. Example: 19 notifies,
                    // 20 does not.
                    tippy.setBatteryLevel(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                    broadcastTippyAction("ACTION_BATTERY_READ", tippy.getMac_address());
                    if (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) < 20) {
                        String notificationString = getResources().getString(R.string.battery_notification,
                                tippy.getName() != null ? tippy.getName() : "");
                        showNotification(AppForegroundService.this, notificationString);
                        EventLogger.log(serviceContext, 5, tippy.getSerial_number(), "", 0L, "", true);
                    }

                }

                // The new Tippy is not in the list yet, so its values are copied here separately
                // when its address matches.
                if (DataManager.getinstance().getNewTippy() != null && DataManager.getinstance().getNewTippy().getMac_address() != null
                        && gatt.getDevice() != null && gatt.getDevice().getAddress() != null
                        && DataManager.getinstance().getNewTippy().getMac_address().equals(gatt.getDevice().getAddress())) {
                    DataManager.getinstance().getNewTippy().setBatteryLevel(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                }
            }

            if (characteristic.getUuid().equals(BleUuids.FIRMWARE_REVISION_CHAR)) {

                String version = characteristic.getStringValue(0);

                // The version is persisted with save only for a Tippy already in the list.
                if (tippy != null && !TextUtils.isEmpty(version)
                ) {
                    tippy.setCurrentFwVersion(version);
                    tippy.save();
                }

                if (DataManager.getinstance().getNewTippy() != null && DataManager.getinstance().getNewTippy().getMac_address() != null
                        && gatt.getDevice() != null && gatt.getDevice().getAddress() != null
                        && DataManager.getinstance().getNewTippy().getMac_address().equals(gatt.getDevice().getAddress())) {
                    DataManager.getinstance().getNewTippy().setCurrentFwVersion(version);
                }

                // Firmware with a parsed version of at least 10300 is asked for the alarm-status
                // value next. Older firmware ends the chain here.
                if (!TextUtils.isEmpty(version)
                        && VersionUtils.parseVersion(version) >= 10300) {
                    // safe to get voltage
                    BluetoothGattService service = gatt.getService(BleUuids.TIPPY_SERVICE);
                    if (service != null) {
                        BluetoothGattCharacteristic alarmStatusCh = service.getCharacteristic(BleUuids.ALARM_STATUS_CHAR);
                        if (alarmStatusCh != null) {
                            gatt.readCharacteristic(alarmStatusCh);
                        }
                    }
                }
            }
            if (characteristic.getUuid().equals(BleUuids.ALARM_STATUS_CHAR)) {
                // Reads a UINT16 at offset 0 and stores it with setmVBattery. When the new Tippy
                // matches, its firmware and serial replace the listed Tippy's values.
                int vb = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                String v = "";
                String s = "";
                if (tippy != null) {
                    tippy.setmVBattery(vb);
                    v = tippy.getCurrentFwVersion();
                    s = tippy.getSerial_number();
                }
                if (DataManager.getinstance().getNewTippy() != null &&
                        DataManager.getinstance().getNewTippy().getMac_address() != null &&
                        DataManager.getinstance().getNewTippy().getMac_address().equals(gatt.getDevice().getAddress())) {
                    DataManager.getinstance().getNewTippy().setmVBattery(vb);
                    v = DataManager.getinstance().getNewTippy().getCurrentFwVersion();
                    s = DataManager.getinstance().getNewTippy().getSerial_number();
                }

                // At a parsed version of 10500 or above, the alarm-config read follows and logs
                // everything there. Below it, the value is logged on its own, for example "2950".
                // values is never empty, so only the serial decides whether to log.
                if (!TextUtils.isEmpty(v)
                        && VersionUtils.parseVersion(v) >= 10500) {

                    // safe to get thresholds
                    BluetoothGattService service = gatt.getService(BleUuids.TIPPY_SERVICE);
                    if (service != null) {
                        BluetoothGattCharacteristic alarmConfigCh = service.getCharacteristic(BleUuids.ALARM_CONFIG_CHAR);
                        if (alarmConfigCh != null) {
                            gatt.readCharacteristic(alarmConfigCh);
                        }
                    }
                } else {

                    String values = "" + vb;
                    if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(values)) {
                        EventLogger.log(getApplicationContext(), 29,
                                s, "", 0L, values, true);
                    }
                }
            }
            if (characteristic.getUuid().equals(BleUuids.ALARM_CONFIG_CHAR)) {
                // Only a 12-byte value is parsed; any other length is ignored. It holds three
                // 4-byte integers in little-endian order.
                if (characteristic.getValue().length != 12) {
                } else {
                    byte[] thValue = Arrays.copyOfRange(characteristic.getValue(), 0, 4);
                    byte[] thReset = Arrays.copyOfRange(characteristic.getValue(), 4, 8);
                    byte[] thAlarm = Arrays.copyOfRange(characteristic.getValue(), 8, 12);

                    // Example: the bytes 10 00 00 00, read by ByteBuffer as big-endian, give
                    // 0x10000000, and reverseBytes below turns that into 16.
                    int valueThreshold = ByteBuffer.wrap(thValue).getInt();
                    int resetThreshold = ByteBuffer.wrap(thReset).getInt();
                    int alarmThreshold = ByteBuffer.wrap(thAlarm).getInt();

                    // big endian to little endian
                    valueThreshold = Integer.reverseBytes(valueThreshold);
                    resetThreshold = Integer.reverseBytes(resetThreshold);
                    alarmThreshold = Integer.reverseBytes(alarmThreshold);

                    int vb = 0;
                    String s = "";
                    if (tippy != null) {
                        vb = tippy.getmVBattery();
                        s = tippy.getSerial_number();
                    }
                    if (DataManager.getinstance().getNewTippy() != null &&
                            DataManager.getinstance().getNewTippy().getMac_address() != null &&
                            DataManager.getinstance().getNewTippy().getMac_address().equals(gatt.getDevice().getAddress())) {
                        vb = DataManager.getinstance().getNewTippy().getmVBattery();
                        s = DataManager.getinstance().getNewTippy().getSerial_number();
                    }

                    // Example: voltage 2950 and thresholds 16, 8 and 32 give "2950;16;8;32".
                    // Nothing is logged without a serial or with a zero voltage.
                    String values = "" + vb + ";" + valueThreshold + ";" + resetThreshold + ";" + alarmThreshold;
                    if (!TextUtils.isEmpty(s) && vb != 0) {
                        EventLogger.log(getApplicationContext(), 29,
                                s, "", 0L, values, true);
                    }

                }

            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Answers the pending PIN request when the written characteristic is
            // TIPPY_COMMAND_CHAR on the requested address. A SuccessMessage with the address is
            // posted for any status. Only GATT_SUCCESS clears pinRequest, so after a failed write
            // the request stays pending.
            if (pinRequest != null && pinRequest.text.equals(gatt.getDevice().getAddress()) && characteristic.getUuid().equals(BleUuids.TIPPY_COMMAND_CHAR)) {
                SuccessMessage event = new SuccessMessage(pinRequest.text);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // consume event
                    pinRequest = null;
                }
                EventBus.getDefault().post(event);
            }
        }


        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            if (descriptor.getUuid().equals(BleUuids.CLIENT_CONFIG_DESCRIPTOR)) {
                descriptor.getValue().equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            if (characteristic.getUuid().equals(BleUuids.BATTERY_LEVEL_CHAR)) {
                //do nothing
            }

            if (characteristic.getUuid().equals(BleUuids.ALARM_CONTROL_CHAR)) {
                // Alarm-control notifications carry the seat status as a UINT8 at offset 0. The
                // GATT is attached to the Tippy again when it was cleared, for example by the
                // adapter-off reset.
                Integer currentStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                Tippy t = findTippyByAddress(gatt.getDevice().getAddress());
                if (t != null) {

                    if (t.getBtGatt() == null) {
                        t.setBtGatt(gatt);
                    }

                    statusByAddress.put(t.getMac_address(), currentStatus);
                    if (t.getStatus() != currentStatus) {
                        // From status -1, the first value is adopted at once and both counters
                        // restart.
                        if (t.getStatus() == -1) {
                            seatedCounts.put(t.getMac_address(), 0);
                            notSeatCounts.put(t.getMac_address(), 0);

                            t.setStatus(currentStatus);
                            if (t.getStatus() == 0) {
                                EventLogger.log(serviceContext, 11, t.getSerial_number(), getLocationString(), 0L, "", true);
                                broadcastTippyAction("ACTION_START_CONNECTED_NOT_SEAT_MODE", t.getMac_address());
                            } else {
                                EventLogger.log(serviceContext, 10, t.getSerial_number(), getLocationString(), 0L, "", true);
                                broadcastTippyAction("ACTION_START_CONNECTED_SEATED_MODE", t.getMac_address());
                            }
                        } else {
                            // Otherwise a change needs three readings of the new value. A 0 or 1
                            // raises its own counter and zeroes the other, and the third reading
                            // sets the status and logs it. Example: status 1 and readings 0, 0, 0
                            // give counts 1, then 2, then the switch. A reading equal to the
                            // current status skips this block and leaves the counters unchanged.
                            // Other values are ignored.
                            if (currentStatus == 0) {
                                seatedCounts.put(t.getMac_address(), 0);
                                int notSeatCount = 0;
                                if (notSeatCounts.containsKey(t.getMac_address())) {
                                    notSeatCount = notSeatCounts.get(t.getMac_address());
                                }
                                if (notSeatCount >= 2) {
                                    t.setStatus(0);
                                    notSeatCounts.put(t.getMac_address(), 0);
                                    EventLogger.log(serviceContext, 11, t.getSerial_number(), getLocationString(), 0L, "", true);
                                    broadcastTippyAction("ACTION_START_CONNECTED_NOT_SEAT_MODE", t.getMac_address());
                                } else {
                                    notSeatCounts.put(t.getMac_address(), notSeatCount + 1);
                                    if (notSeatCount == 0) {
                                        seatedCounts.put(t.getMac_address(), 0);
                                    }
                                }


                            } else if (currentStatus == 1) {
                                notSeatCounts.put(t.getMac_address(), 0);
                                int seatCount = 0;
                                if (seatedCounts.containsKey(t.getMac_address())) {
                                    seatCount = seatedCounts.get(t.getMac_address());
                                }
                                if (seatCount >= 2) {
                                    t.setStatus(1);
                                    seatedCounts.put(t.getMac_address(), 0);
                                    EventLogger.log(serviceContext, 10, t.getSerial_number(), getLocationString(), 0L, "", true);
                                    broadcastTippyAction("ACTION_START_CONNECTED_SEATED_MODE", t.getMac_address());
                                } else {
                                    seatedCounts.put(t.getMac_address(), seatCount + 1);
                                    if (seatCount == 0) {
                                        notSeatCounts.put(t.getMac_address(), 0);
                                    }
                                }


                            }

                        }
                    }

                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }
    }

    @Subscribe
    public void onFirmwareUpdateStartEvent(InfoMessage event) {
        firmwareUpdateStart = event;
    }

    @Subscribe
    public void onFirmwareUpdateEndEvent(WarningMessage event) {
        // Only one update runs at a time, so its end clears its start, whichever address (the
        // sensor's or its bootloader's) it came under. Pending PIN and reconnection requests are
        // always dropped when an update ends.
        firmwareUpdateStart = null;
        pinRequest = null;
        reconnectionRequest = null;
    }

    @Subscribe
    public void onDeviceReconnectionRequestEvent(DetailedMessage event) {
        // The request waits for onServicesDiscovered of a matching device, which checks it 2300 ms
        // after discovery.
        reconnectionRequest = event;
    }

    /**
     * PIN REQUEST EVENT
     */
    @Subscribe
    public void onRequestPinUpdateEvent(NoticeMessage event) {
        // Stores the request, then writes a fixed UINT16 value to TIPPY_COMMAND_CHAR on the
        // connected GATT for the requested address, with notifications on that characteristic
        // enabled. A missing connectedGatts map, a null dfuController or any other exception posts
        // a failed SuccessMessage. A missing GATT, service or characteristic sends nothing and
        // posts nothing.
        pinRequest = event;
        String requestMac = event != null ? event.text : null;

        try {
            BluetoothGatt gatt = connectedGatts.get(requestMac);
            Objects.requireNonNull(FotaManager.instance.dfuController);

            if (gatt != null) {
                BluetoothGattService service = gatt.getService(BleUuids.TIPPY_COMMAND_SERVICE);
                if (service != null) {
                    BluetoothGattCharacteristic ch = service.getCharacteristic(BleUuids.TIPPY_COMMAND_CHAR);
                    if (ch != null) {
                        gatt.setCharacteristicNotification(ch, true);
                        ch.setValue(1234, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                        gatt.writeCharacteristic(ch);
                    }
                }
            }

        } catch (Exception ex) {
            EventBus.getDefault().post(new SuccessMessage(requestMac, false));
        }
    }

    /**
     * Shows a notification and wakes the screen if it is off
     */
    public static void showNotification(final AppForegroundService context, String notificationMessage) {

        // The channel id and name are both the app name, at default importance, separate from the
        // service-status channel. Id 1 is used every time, so each call replaces the previous
        // alert. Tapping it opens MainActivity.
        String CHANNEL_ID = context.getResources().getString(R.string.app_name);
        NotificationChannel channel = null;
        final String CHANNEL_NAME = context.getResources().getString(R.string.app_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel =
                    new NotificationChannel(CHANNEL_ID,
                            CHANNEL_NAME,
                            NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context.getApplicationContext(), CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context.getApplicationContext());
        }

        Notification notification = builder
                .setSmallIcon(R.drawable.ic_tippy_seat_white_smallicon)
                .setContentTitle(notificationMessage)
                .setContentText("")
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .build();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(1, notification);

        // activate the screen if turned off
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
            // A timed wake lock lights a screen that is off for 3000 ms. The timed acquire
            // releases itself, so no release call is needed.
            if (!powerManager.isInteractive()) { // if screen is not already on, turn it on (get wake_lock)
                @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "myApp:notificationLock");
                wl.acquire(3000L);
            }
        } catch (NullPointerException e) {
            // no power service available
        }
    }

    @Override
    public void onResult(int reqCode, boolean success, int errorCode, String resultData) {
        // Only request code 20 is handled. The chosen message is broadcast as SMS_STATUS and
        // stored in DataManager. Error codes 403, 400 and 422 each map to their own text; any
        // other code gets the generic error text.
        if (reqCode == 20) {
            String message = "";
            if (success) {
                message = getResources().getString(R.string.sms_request_sent);
                EventLogger.log(serviceContext, 8, "", getLocationString(), 0L, "", true);
            } else {

                if (errorCode == 403) {
                    //USER BANNED
                    message = getResources().getString(R.string.user_banned);
                    EventLogger.log(serviceContext, 803, "", getLocationString(), 0L, "", true);
                } else if (errorCode == 400) {
                    //MISSING PARAM
                    message = getResources().getString(R.string.missing_info);
                    EventLogger.log(serviceContext, 804, "", getLocationString(), 0L, "", true);
                } else if (errorCode == 422) {
                    message = getResources().getString(R.string.sms_request_twilio_error);
                    EventLogger.log(serviceContext, 804, "", getLocationString(), 0L, "", true);
                } else {
                    EventLogger.log(serviceContext, 801, "", getLocationString(), 0L, "", true);
                    message = getResources().getString(R.string.error);
                }
            }

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.tallevex.tippy.ble.SMS_STATUS").putExtra("com.tallevex.tippy.ble.SMS_STATUS", message));


            DataManager.getinstance().setSmsRequestStatus(message);
        }
    }

    /**
     * Sends SMS via REST API
     */
    public static void sendAlarmSms(final AppForegroundService context, final Tippy failedTippy, String locationStr) {

        // Builds the alarm text and checks for an internet connection. With a connection, it posts
        // numbers, message, OS and serial as JSON, and the answer arrives through SmsSendListener
        // or SmsSendErrorListener. Without a network, the failure is logged and reported through
        // the same SMS_STATUS broadcast and DataManager field that onResult uses.
        String numbersStr = failedTippy.getTelephone_numbers();
        String message = context.getString(R.string.app_name) + ": " + context.getString(R.string.sms_text_tippy_allarmed) + " " + failedTippy.getName();
        if (locationStr.equals("nolocation")) {
            message += " - " + context.getString(R.string.sms_text_tippy_position_not_available);
        } else {
            // With a location, the coordinates are inserted into a map query link on a new line.
            message += String.format(Locale.getDefault(), "\n" + context.getString(R.string.sms_text_tippy_position)
                    + ": maps.google.com/?q=%s", locationStr);
        }

        boolean networkStatus = false;
        ConnectivityManager connManager = (ConnectivityManager) context.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The newer API asks whether the active network has the internet capability. The older
        // branch only needs a connected active network.
        if (NetworkUtils.useNetworkCapabilities()) {
            android.net.Network network = connManager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities caps =  connManager.getNetworkCapabilities(network);
                if (caps != null) {
                    networkStatus =  caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                }
            }
        } else {

            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                networkStatus = true;

            }

        }
        if (networkStatus) {
            String serialNumber = failedTippy.getSerial_number();
            JSONObject body = new JSONObject();
            try {
                body.put("numbers", numbersStr);
                body.put("message", message);
                body.put("os", "android " + Build.VERSION.RELEASE);
                body.put("serial_number", serialNumber);
            } catch (JSONException e) {
                // the request is sent with the fields set so far
            }
            Request<?> request = new AuthSmsRequest(Request.Method.POST, "https://sms-gateway.example/app/api/v2/messages", body,
                    new SmsSendListener(context), new SmsSendErrorListener(context));
            // 6000 ms timeout with a maximum retry count of -1, so Volley makes one attempt and
            // does not repeat it.
            request.setRetryPolicy(new DefaultRetryPolicy(6000, -1, 1.0F));
            VolleyHelper.getInstance(context).addToRequestQueue(request);
        } else {
            EventLogger.log(context.serviceContext, 802, failedTippy.getSerial_number(), context.getLocationString(), 0L, "", true);
            String errorMessageNetwork = context.getResources().getString(R.string.network_error);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.tallevex.tippy.ble.SMS_STATUS").putExtra("com.tallevex.tippy.ble.SMS_STATUS",
                    errorMessageNetwork));
            DataManager.getinstance().setSmsRequestStatus(errorMessageNetwork);

        }
    }

    /**
     * Turns on alarm-control notifications locally and writes the enable value to the client
     * configuration descriptor. It returns true once the write is issued, whatever its outcome,
     * and false when the service, characteristic or descriptor is missing.
     */
    public static boolean enableNotifications(AppForegroundService context, BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(BleUuids.TIPPY_SERVICE);
        if (service != null) {
            BluetoothGattCharacteristic gc = service.getCharacteristic(BleUuids.ALARM_CONTROL_CHAR);
            if (gc != null) {
                gatt.setCharacteristicNotification(gc, true);
                BluetoothGattDescriptor descriptor = gc.getDescriptor(BleUuids.CLIENT_CONFIG_DESCRIPTOR);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the foreground notification and posts it again under id 101, replacing the current
     * one. The text reports whether all requirements hold. notificationId 1 adds SMS-sending
     * progress and a stop action, 2 adds the alarm text and a stop-sound action, and any other id
     * gives the plain form.
     */
    public final void updateForegroundNotification(int notificationId) {
        String notificationText = getResources().getString(R.string.service_running);
        int problemCode = 0;
        if (!PermissionChecker.hasAllRequirements(this)) {
            notificationText = getString(R.string.service_not_available);
            problemCode = 1;
        }

        // A low-importance channel with its own id, so service status updates make no sound.
        String CHANNEL_ID = getResources().getString(R.string.app_name)+"_low";
        NotificationChannel channel = null;
        final String CHANNEL_NAME = getResources().getString(R.string.app_name)+" "+"- service status";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            channel =
                    new NotificationChannel(CHANNEL_ID,
                            CHANNEL_NAME,
                            NotificationManager.IMPORTANCE_LOW);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(getApplicationContext(), CHANNEL_ID);
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }

        builder.setSmallIcon(R.drawable.ic_tippy_seat_white_smallicon)
                .setContentTitle(notificationText)
                .setContentIntent(intent);
        switch (problemCode) {
            case 0:
                builder.setContentText("");
                break;
            case 1:
                builder.setContentText(getResources().getString(R.string.open_app_to_check));
                break;
        }

        switch (notificationId) {
            case 1:
                Intent intentStopSending = new Intent(this, AppForegroundService.class);
                intentStopSending.setAction("action.notification.stopsending");
                intentStopSending.setClass(this, AppForegroundService.class);

                // The stop button starts this service with the action, and onStartCommand relays
                // it as STOP_ALARM_SMS.
                PendingIntent actionStopSending = PendingIntent.getService(this, 0, intentStopSending, PendingIntent.FLAG_UPDATE_CURRENT);

                builder.setContentText(getResources().getString(R.string.sending_sms))
                        .setOngoing(true)
                        .setProgress(100, 50, true)
                        .addAction(android.R.drawable.ic_media_pause, //Icon
                                getResources().getString(R.string.stop_sms),//Text
                                actionStopSending);//PendingIntent
                break;

            case 2:
                Intent intentStopSound = new Intent(this, AppForegroundService.class);
                intentStopSound.setAction("action.notification.stopsound");
                intentStopSound.setClass(this, AppForegroundService.class);

                PendingIntent actionStopSound = PendingIntent.getService(this, 0, intentStopSound, PendingIntent.FLAG_UPDATE_CURRENT);

                builder.setContentText(getResources().getString(R.string.tippy_allarmed))
                        .setOngoing(true)
                        .setProgress(100, 50, true)
                        .addAction(android.R.drawable.ic_media_pause, //Icon
                                getResources().getString(R.string.stop_ringtone),//Text
                                actionStopSound);//PendingIntent
                break;
        }
        // Calling startForeground again with the same id updates the notification in place and
        // keeps the service in the foreground.
        startForeground(101, builder.build());

    }

}
