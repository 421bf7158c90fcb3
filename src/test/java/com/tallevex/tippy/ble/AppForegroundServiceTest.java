/*
 * Robolectric tests that start the app's foreground service the way the system would and drive a
 * simulated BLE sensor through SensorStandIn. Results are read from what the service leaves
 * behind: local broadcasts caught by a recorder, EventBus posts, stored Event codes, the
 * foreground notification, active scans and the backend's SMS records. setUp resets process state
 * through Host.start and registers the recorders, and tearDown releases them and destroys the
 * started service. Each test starts the service, either directly or through connected or alarmed.
 * Some service work runs on real-time threads, so tests poll with Host.await instead of relying on
 * the looper alone.
 */
package com.tallevex.tippy.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanSettings;
import android.content.*;
import android.hardware.camera2.CameraManager;
import android.location.*;
import android.media.AudioManager;
import android.net.*;
import android.os.Vibrator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.orm.SugarRecord;
import com.tallevex.tippy.*;
import com.tallevex.tippy.model.*;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.*;

import app.ble.*;
import app.location.LocationHolder;
import app.notice.message.*;
import backend.BackendServer;
import holder.*;

/** The foreground service's jobs, started as Android starts it; SensorStandIn plays the sensor. */
@RunWith(RobolectricTestRunner.class)
public class AppForegroundServiceTest {

    /**
     * MAC and SERIAL belong to the sensor most tests store, and OTHER is a second address for a
     * further, unknown or bootloader sensor.
     */
    static final String MAC = "C0:FF:EE:00:00:1A", SERIAL = "SN000001", OTHER = "C0:FF:EE:00:00:2B";
    /**
     * SMS_STATUS is both the status broadcast's action and the extra key holding its text, which
     * is how smsStatus reads it.
     */
    static final String BLE = "com.tallevex.tippy.ble.", SMS_STATUS = BLE + "SMS_STATUS";

    final Application app = RuntimeEnvironment.getApplication();
    BackendServer backend;
    ServiceController<AppForegroundService> controller;
    AppForegroundService service;
    /**
     * Copy-on-write lists let the helpers stream heard and posted while callbacks keep adding to
     * them, without a ConcurrentModificationException.
     */
    final List<Intent> heard = new CopyOnWriteArrayList<>();
    final List<Object> posted = new CopyOnWriteArrayList<>();
    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };

    /**
     * With EventBus's default event inheritance, an Object parameter receives every posted event,
     * so last() can later pick messages out by class.
     */
    @Subscribe
    public void on(Object event) {
        posted.add(event);
    }

    @Before
    public void setUp() throws Exception {
        // Host.start clears the DataManager and VolleyHelper singletons, so the sensor list from
        // an earlier test does not carry over, while the backend is reused across tests.
        backend = Host.start();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION");
        bluetooth(true);
        IntentFilter filter = new IntentFilter(SMS_STATUS);
        // One filter covers ACTION_START_<mode>_MODE for each of the five modes, plus the battery,
        // broken-device, sensor-found and SMS status actions; heard() turns what arrives into
        // action names.
        Stream.of("CONNECTED", "CONNECTED_SEATED", "CONNECTED_NOT_SEAT", "DISCONNECTED", "ALARM")
                .forEach(a -> filter.addAction("ACTION_START_" + a + "_MODE"));
        filter.addAction("ACTION_BATTERY_READ");
        filter.addAction("ACTION_BROKEN_DEVICE_FOUND");
        filter.addAction("com.tallevex.tippy.tippyfound");
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and EventBus outlive a test: the service and the recorders let go of them.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        EventBus.getDefault().unregister(this);
        if (service != null) {
            AppForegroundService.stopAlarm(service);
            controller.destroy();
        }
    }

    // ---- jobs ----

    @Test
    public void startsAfterBootForASignedInUserAndShowsItsStatus() {
        // The first boot broadcast arrives with no stored JWT, so no service start is expected;
        // once the token is in the app preferences, the same broadcast must start
        // AppForegroundService.
        system(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        MyApplication.getApplicationSharedPreferences().edit().putString("JWT_TOKEN_STRING_PREFERENCES", "token").commit();
        system(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AppForegroundService.class.getName(), started.getComponent().getClassName());
        // The intent built by the boot receiver is passed to start(), so the service gets the same
        // extras a system start would give it.
        start(started);
        assertEquals(s(R.string.service_running), title());
        assertTrue(events().contains(Event.STARTUP));

        bluetooth(false);
        // The adapter state is switched before each requirements broadcast, and the notification
        // title and text are expected to follow the broadcast.
        local("com.tallevex.tippy.REQUIREMENTS_KO");
        assertEquals(s(R.string.service_not_available), title());
        assertEquals(s(R.string.open_app_to_check), text());
        bluetooth(true);
        local("com.tallevex.tippy.REQUIREMENTS_OK");
        assertEquals(s(R.string.service_running), title());
    }

    @Test
    public void connectsAKnownSensorAndReadsIt() throws Exception {
        // Three blank phone-number slots separated by semicolons; the SMS test shows that this
        // value yields the missing-information status.
        Tippy tippy = stored(MAC, SERIAL, " ; ; ");
        start(null);
        // The first advertisement alone opens no GATT, and after two more exactly one connection
        // exists, so repeated advertisements must not open duplicate connections.
        SensorStandIn sensor = new SensorStandIn(MAC, SERIAL, 15, "1.5.0").advertise(-60, SensorStandIn.iBeacon(new byte[16]));
        assertNull(sensor.gatt());
        sensor.advertise().advertise();
        assertEquals(1, shadowOf(sensor.device).getBluetoothGatts().size());

        sensor.connect();
        Host.await(() -> events().contains(Event.TIPPY_COUNTERS_READ));
        // The latest descriptor write is expected to be the value that enables notifications.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(sensor.gatt()).getLatestWrittenBytes());
        // Battery 15 and firmware 1.5.0 come from the SensorStandIn constructor, and 3000 is the
        // expected millivolt reading.
        assertEquals(List.of(15, "1.5.0", 3000), List.of(tippy.getBatteryLevel(), tippy.getCurrentFwVersion(), tippy.getmVBattery()));
        // The first stored event with code 29 must carry the counter values as the
        // semicolon-separated text shown.
        assertEquals("3000;16;8;4", SugarRecord.find(Event.class, "code = 29").get(0).getInfo());
        assertTrue(heard().containsAll(List.of("ACTION_START_CONNECTED_MODE", "ACTION_BATTERY_READ")));
        // Battery 15 is expected to raise a low-battery notification with id 1, titled with the
        // stored sensor's name.
        assertEquals("Anna: battery low", shadowOf(app.getSystemService(android.app.NotificationManager.class))
                .getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE));
        assertTrue(events().containsAll(List.of(Event.CONNECTION_ATTEMPT, Event.CONNECTED, Event.BATTERY_LOW)));
    }

    @Test
    public void seatNotificationsMoveTheDeviceToSeatedAndBack() throws Exception {
        Tippy tippy = stored(MAC, SERIAL, " ; ; ");
        SensorStandIn sensor = connected(tippy);
        // The third report of a new value counts; one equal to the status in between leaves the count as it is.
        for (int report : new int[]{1, 1, 0}) sensor.seat(report);
        assertEquals(0, tippy.getStatus());
        // Trace: the reports 1 and 1 count two, the 0 equals status 0 and keeps that count, and
        // this 1 is the third, so the status becomes 1.
        sensor.seat(1);
        assertEquals(1, tippy.getStatus());
        // Going back to 0 likewise needs three reports of 0.
        for (int i = 0; i < 3; i++) sensor.seat(0);
        assertEquals(0, tippy.getStatus());
        assertTrue(heard().containsAll(List.of("ACTION_START_CONNECTED_SEATED_MODE", "ACTION_START_CONNECTED_NOT_SEAT_MODE")));
        assertTrue(events().containsAll(List.of(Event.CHILD_ON, Event.CHILD_OFF)));
    }

    @Test
    public void searchForASerialPairsAnUnknownSensor() throws Exception {
        start(null);
        // The serial has no stored row, so until a search is started the sensor is advertised
        // without being connected.
        SensorStandIn sensor = new SensorStandIn(MAC, "SN000002", 80, "1.5.0").advertise();
        assertNull(sensor.gatt());
        // SEARCH_SERIAL, with the wanted serial in its extra, must start a low-latency scan.
        local(BLE + "SEARCH_SERIAL", BLE + "MAC_FOR_DEVICE_TO_CONNECT", "SN000002");
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scans().get(0).getScanMode());
        // Of two iBeacon advertisements at -90 and -89, only the second is expected to lead to a
        // connection.
        sensor.advertise(-90, SensorStandIn.iBeacon(SensorStandIn.UUID_BYTES));
        assertNull(sensor.gatt());
        sensor.advertise(-89, SensorStandIn.iBeacon(SensorStandIn.UUID_BYTES)).connect();
        Tippy found = DataManager.getinstance().getNewTippy();
        assertEquals(List.of(MAC, "SN000002"), List.of(found.getMac_address(), found.getSerial_number()));
        assertTrue(heard().contains("com.tallevex.tippy.tippyfound"));
        // Once matched, the serialSearchActive flag must be cleared and the sensor kept as
        // DataManager's new sensor; firmware and battery are read afterwards, hence the await.
        assertFalse(service.serialSearchActive);
        Host.await(() -> "1.5.0".equals(found.getCurrentFwVersion()) && found.getBatteryLevel() == 80);
    }

    @Test
    public void removesDisconnectsRescansAndStops() throws Exception {
        Tippy tippy = stored(MAC, SERIAL, " ; ; ");
        SensorStandIn sensor = connected(tippy);
        // A serial search runs so the unknown sensor OTHER gets connected, and
        // DISCONNECT_ALL_UNKNOW must then close only its GATT and leave the stored sensor's open.
        local(BLE + "SEARCH_SERIAL", BLE + "MAC_FOR_DEVICE_TO_CONNECT", "SN000002");
        SensorStandIn other = new SensorStandIn(OTHER, "SN000009", 80, "1.5.0").advertise();
        other.connect();
        local(BLE + "DISCONNECT_ALL_UNKNOW");
        assertTrue(shadowOf(other.gatt()).isClosed());
        assertFalse(shadowOf(sensor.gatt()).isClosed());
        // DATASET_UPDATED is expected to restart the scan in low-power mode.
        local(BLE + "DATASET_UPDATED");
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scans().get(0).getScanMode());

        // REMOVE_TIPPY must disable notifications, close the GATT and drop the sensor from the
        // data set.
        local(BLE + "REMOVE_TIPPY", BLE + "MAC_FOR_DEVICE_TO_REMOVE", MAC);
        assertFalse(DataManager.getinstance().getTippyDataSet().contains(tippy));
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(sensor.gatt()).getLatestWrittenBytes());
        assertTrue(shadowOf(sensor.gatt()).isClosed());

        // A sensor stored just before STOP_SERVICE must still be cleared, along with every scan
        // and the foreground state.
        stored(OTHER, "SN000003", " ; ; ");
        local(BLE + "STOP_SERVICE");
        assertTrue(scans().isEmpty() && DataManager.getinstance().getTippyDataSet().isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void followsBluetoothAndLocationSwitches() throws Exception {
        Tippy tippy = stored(MAC, SERIAL, " ; ; ");
        connected(tippy);
        bluetooth(false);
        // The adapter is switched off first and the state broadcast sent afterwards, as the system
        // does, and the service is expected to repost the state as an IntValue.
        system(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(BluetoothAdapter.STATE_OFF, last(IntValue.class).value);
        assertEquals(s(R.string.service_not_available), title());
        // The await is needed because status -1 and the dropped GATT are expected only after
        // background work.
        Host.await(() -> tippy.getStatus() == -1 && tippy.getBtGatt() == null);
        bluetooth(true);
        system(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Switching Bluetooth back on must restart exactly one scan.
        assertEquals(1, scans().size());

        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setLocationEnabled(false);
        system(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // Switching location off is expected to post a Placeholder and show the unavailable title.
        assertNotNull(last(Placeholder.class));
        assertEquals(s(R.string.service_not_available), title());
        shadowOf(location).setLocationEnabled(true);
        system(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertEquals(s(R.string.service_running), title());
        // Four switches give four stored codes in the 12 to 15 range, and they are checked in the
        // order the switches happened.
        assertEquals(List.of(15, 14, 12, 13), events().stream().filter(c -> c >= 12 && c <= 15).collect(Collectors.toList()));
    }

    @Test
    public void aSensorWithAChildThatDropsRaisesTheAlarmUntilItReconnects() throws Exception {
        Tippy tippy = stored(MAC, SERIAL, "+39 3331234567; ; ");
        // The flash flag and a named asset sound make the alarm use the torch, the player and the
        // stream volume.
        MyApplication.getApplicationSharedPreferences().edit().putBoolean("UPREF_ALARM_FLASH_ENABLE", true)
                .putString("UPREF_ALARM_SOUND", "railroad_cross.mp3").commit();
        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Volume 2 is the level that must be restored once the alarm ends, which is checked after
        // the reconnect.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        Vibrator vibrator = app.getSystemService(Vibrator.class);

        SensorStandIn sensor = alarmed(tippy);
        assertTrue(heard().contains("ACTION_START_ALARM_MODE"));
        assertTrue(service.alarmPlayer.isPlaying() && service.alarmPlayer.isLooping());
        // The expected source comes from the descriptor transform set in alarmed(), which turns an
        // asset into "asset@" plus its start offset.
        assertEquals(DataSource.toDataSource("asset@" + app.getAssets().openFd("railroad_cross.mp3").getStartOffset()),
                shadowOf(service.alarmPlayer).getDataSource());
        // While the alarm runs, the music stream is expected at half its maximum, using integer
        // division.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Two 300 ms steps with opposite torch states show that the torch is blinking.
        idle(300);
        boolean torch = shadowOf(cameras).getTorchMode("0");
        idle(300);
        assertEquals(!torch, shadowOf(cameras).getTorchMode("0"));
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(s(R.string.sending_sms), text());
        assertTrue(events().contains(Event.ALLARMED));

        reconnect(sensor);
        // Reconnecting must end the alarm completely: player, vibration and torch off, volume back
        // at 2 and empty notification text.
        idle(600);
        assertFalse(service.alarmActive || service.alarmPlayer.isPlaying() || shadowOf(vibrator).isVibrating());
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("", text());
        assertTrue(events().contains(Event.ALARM_ENDED));
    }

    @Test
    public void fortySecondsIntoTheAlarmTheSmsGoesOutAndEachAnswerIsShown() throws Exception {
        // A backend user and that user's token let the SMS request be accepted by the backend.
        backend.addUser("parent@example.com", "secret123");
        DataManager.getinstance().setJWT_Token(backend.tokenFor("parent@example.com"));
        Tippy tippy = stored(MAC, SERIAL, "+39 3331234567;+39 3337654321; ");
        alarmed(tippy);
        // Play services can't be had: the position is handed in as its location callback posts it.
        Location here = new Location("fused");
        here.setLatitude(45.1);
        here.setLongitude(9.2);
        EventBus.getDefault().post(new LocationHolder(here));
        // online(true) gives the active network the internet capability, so the service sees a
        // connection.
        online(true);
        // The 40 s timeout runs on a java.util.Timer (real time): its task runs now instead.
        service.alarmTimer.cancel();
        new AlarmTimeoutTask(service, tippy).run();
        assertEquals(s(R.string.sms_request_sent), smsStatus());
        assertEquals(List.of("+39 3331234567", "+39 3337654321"), lastSms().get("numbers"));
        // The message is built from the string resource, the stored sensor name and a maps link
        // carrying the latitude and longitude handed in above.
        assertEquals("Tippy: " + s(R.string.sms_text_tippy_allarmed) + " Anna\nPosition: maps.google.com/?q=45.1,9.2",
                lastSms().get("message"));
        assertEquals(s(R.string.tippy_allarmed), text());
        // The dialog's stop button.
        local(BLE + "STOP_ALARM_RINGTONE");
        assertFalse(service.alarmActive || service.alarmPlayer.isPlaying());

        // With lastLocation cleared, the message must end with the position-not-available text
        // instead of a link.
        service.lastLocation = null;
        assertEquals(s(R.string.sms_request_sent), sms(tippy));
        assertTrue(lastSms().get("message").toString().endsWith(" Anna - " + s(R.string.sms_text_tippy_position_not_available)));
        // From here each case expects its own status broadcast: blank numbers, an invalid number,
        // a banned user, an invalid token and then no internet.
        tippy.setTelephone_numbers(" ; ; ");
        assertEquals(s(R.string.missing_info), sms(tippy));
        tippy.setTelephone_numbers("12345; ; ");
        assertEquals(s(R.string.sms_request_twilio_error), sms(tippy));
        backend.setBanned("parent@example.com", true);
        assertEquals(s(R.string.user_banned), sms(tippy));
        DataManager.getinstance().setJWT_Token("expired");
        assertEquals(s(R.string.error), sms(tippy));
        online(false);
        assertEquals(s(R.string.network_error), sms(tippy));
        // The network error must also be kept as DataManager's SMS request status, not only
        // broadcast.
        assertEquals(s(R.string.network_error), DataManager.getinstance().getSmsRequestStatus());
        assertEquals(List.of(8, 8, 804, 804, 803, 801, 802), events().stream().filter(c -> c == 8 || c > 800).collect(Collectors.toList()));
    }

    @Test
    public void theAlarmStopsFromTheNotificationButton() throws Exception {
        Tippy tippy = stored(MAC, SERIAL, null);
        alarmed(tippy);
        // The foreground notification's first action is the stop button, and its saved intent is
        // delivered to the service as a new start command with startId 2.
        Notification.Action button = shadowOf(service).getLastForegroundNotification().actions[0];
        assertEquals(s(R.string.stop_ringtone), button.title.toString());
        controller.withIntent(shadowOf(button.actionIntent).getSavedIntent()).startCommand(0, 2);
        // idle(0) runs the posted main-looper work, so the stop has taken effect before the
        // checks.
        idle(0);
        assertFalse(service.alarmActive || service.alarmPlayer.isPlaying() || tippy.isAllarmed());
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(s(R.string.service_running), title());
        assertTrue(events().contains(Event.ALARM_STOPPED));
    }

    @Test
    public void writesTheUpdatePinAndAnswersTheReconnectionRequest() throws Exception {
        SensorStandIn sensor = connected(stored(MAC, SERIAL, " ; ; "));
        // A NoticeMessage naming the MAC is expected to write the two bytes shown and to be
        // answered with a SuccessMessage carrying the MAC.
        EventBus.getDefault().post(new NoticeMessage(MAC));
        assertArrayEquals(new byte[]{(byte) 0xD2, 0x04}, shadowOf(sensor.gatt()).getLatestWrittenBytes());
        assertEquals(MAC, last(SuccessMessage.class).text);

        // After a DetailedMessage and a reconnect, the service is expected to answer with an
        // ErrorMessage and to store the MAC as the stored row's broken address.
        EventBus.getDefault().post(new DetailedMessage(MAC, SERIAL));
        sensor.connect();
        Host.await(() -> last(ErrorMessage.class) != null);
        assertEquals(MAC, last(ErrorMessage.class).text);
        assertEquals(MAC, SugarRecord.find(Tippy.class, "serialnumber = ?", SERIAL).get(0).getBrokenMacAddress());
    }

    @Test
    public void aSensorStuckInItsBootloaderIsConnectedOnceAndReportedBroken() throws Exception {
        start(null);
        SensorStandIn bootloader = new SensorStandIn(OTHER, SERIAL, 80, "1.5.0");
        // The bootloader name is set on the device and is also carried in the advertised bytes.
        shadowOf(bootloader.device).setName("B810DFU");
        byte[] name = {8, 9, 'B', '8', '1', '0', 'D', 'F', 'U'};
        bootloader.advertise(-60, name).advertise(-60, name); // it goes on advertising while the app connects
        // Two advertisements still produce one GATT, so the sensor is connected only once.
        assertEquals(1, shadowOf(bootloader.device).getBluetoothGatts().size());
        bootloader.connect();
        assertTrue(heard().contains("ACTION_BROKEN_DEVICE_FOUND"));
    }

    @Test
    public void screenOffArmsTheWakeUpRescanUntilTheScreenComesOn() {
        start(null);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Screen-off is expected to schedule an alarm-clock wake-up; the test then stops the scan
        // itself, fires the alarm, and expects a low-power scan and a re-armed wake-up.
        system(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowAlarmManager.ScheduledAlarm wakeUp = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(wakeUp.getAlarmClockInfo());
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(service.scanCallback);
        shadowOf(alarms).fireAlarm(wakeUp);
        idle(0);
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scans().get(0).getScanMode());
        assertNotNull("armed again", alarms.getNextAlarmClock());
        system(new Intent(Intent.ACTION_SCREEN_ON));
        // Screen-on must clear the pending wake-up.
        assertNull(alarms.getNextAlarmClock());
    }

    // ---- rules and branches ----

    @Test
    public void aDropRaisesNoAlarmWithoutAChildOnAQuickReturnDuringAnUpdateOrOnAFailedConnection() throws Exception {
        Tippy tippy = stored(MAC, SERIAL, " ; ; ");
        SensorStandIn sensor = connected(tippy);
        // With a child-off report, the drop and the 5 s wait should produce only the disconnected
        // mode and event.
        sensor.seat(0);
        sensor.link(8, 0);
        fiveSecondsPass();
        Host.await(() -> heard().contains("ACTION_START_DISCONNECTED_MODE"));
        assertTrue(events().contains(Event.DISCONNECTED));

        // Back within the 5 s: the status is unknown afterwards, and the next report counts at once.
        reconnect(sensor).seat(1);
        sensor.link(8, 0);
        reconnect(sensor);
        fiveSecondsPass();
        Host.await(() -> tippy.getStatus() == -1);
        sensor.seat(1);
        assertEquals(1, tippy.getStatus());

        // By the test's name, the InfoMessage puts the sensor into an update, so this drop only
        // resets the status; the WarningMessage naming another address must still clear
        // firmwareUpdateStart.
        EventBus.getDefault().post(new InfoMessage(MAC));
        sensor.link(8, 0);
        fiveSecondsPass();
        Host.await(() -> tippy.getStatus() == -1);
        EventBus.getDefault().post(new WarningMessage("C0:FF:EE:00:00:1B")); // ended at the bootloader's address
        assertNull(service.firmwareUpdateStart);

        reconnect(sensor).seat(1);
        // A drop with status 133 must close the GATT without starting an alarm thread.
        sensor.link(133, 0);
        assertTrue(shadowOf(sensor.gatt()).isClosed());
        assertEquals(0, alarmThreads().count());
        assertFalse(service.alarmActive || tippy.isAllarmed());
        // Across all the drops, exactly one disconnected-mode broadcast is expected.
        assertEquals(1, heard().stream().filter("ACTION_START_DISCONNECTED_MODE"::equals).count());
    }

    // ---- helpers ----

    /** A sensor the user has added, stored and in the app's list as the main screen leaves it. */
    static Tippy stored(String mac, String serial, String numbers) {
        Tippy t = new Tippy();
        t.setMac_address(mac);
        t.setSerial_number(serial);
        t.setName("Anna");
        t.setTelephone_numbers(numbers);
        // The row is both saved and added to the data set, so tests can find it by query (as the
        // update-pin test does) or in the list.
        t.save();
        DataManager.getinstance().getTippyDataSet().add(t);
        return t;
    }

    /**
     * The controller is kept so that tearDown can destroy the service and tests can deliver later
     * start commands; startId 1 marks the first start.
     */
    void start(Intent intent) {
        controller = Robolectric.buildService(AppForegroundService.class, intent);
        service = controller.get();
        controller.create().startCommand(0, 1);
    }

    SensorStandIn connected(Tippy tippy) throws Exception {
        // The service starts only if the test has not started it yet, and every sensor made here
        // reports battery 80 and firmware 1.5.0.
        if (service == null) start(null);
        return reconnect(new SensorStandIn(tippy.getMac_address(), tippy.getSerial_number(), 80, "1.5.0"));
    }

    /** Connects the advertising sensor and waits for the service's timed reads (up to 900 ms, on Timer threads). */
    SensorStandIn reconnect(SensorStandIn sensor) throws Exception {
        // Counter-read events are counted before connecting, so the wait ends on a new read rather
        // than one left from an earlier connection.
        long reads = events().stream().filter(c -> c == Event.TIPPY_COUNTERS_READ).count();
        sensor.advertise().connect();
        Host.await(() -> events().stream().filter(c -> c == Event.TIPPY_COUNTERS_READ).count() > reads);
        return sensor;
    }

    /** Connects the sensor, reports a child on it, drops the link and waits for the alarm thread's decision. */
    SensorStandIn alarmed(Tippy tippy) throws Exception {
        // The media player reports a 60 s track, and assets are recorded by their offset, which
        // the alarm test compares with the player's source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        SensorStandIn sensor = connected(tippy);
        sensor.seat(1);
        sensor.link(8, 0);
        fiveSecondsPass();
        Host.await(tippy::isAllarmed);
        return sensor;
    }

    /** The alarm thread waits 5 s of real time (Thread.sleep): the test ends the wait early, as an interrupt does. */
    static void fiveSecondsPass() throws Exception {
        // The one-element array lets the lambda remember across polls that an alarm thread was
        // found; |= keeps it true once that thread has ended.
        boolean[] found = {false};
        Host.await(() -> found[0] |= alarmThreads().peek(Thread::interrupt).count() > 0);
    }

    static Stream<Thread> alarmThreads() {
        // A thread counts as an alarm thread while any of its stack frames belongs to
        // AlarmRunnable.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(f -> f.getClassName().equals(AlarmRunnable.class.getName())));
    }

    /** The SMS as the alarm's timeout task sends it, and the status the service broadcasts for it. */
    String sms(Tippy tippy) throws Exception {
        // Calls the same static send that the timeout task uses, with the service's current
        // location string, then waits for its status broadcast.
        AppForegroundService.sendAlarmSms(service, tippy, service.getLocationString());
        return smsStatus();
    }

    String smsStatus() throws Exception {
        Host.await(() -> heard().contains(SMS_STATUS));
        // The first status is taken and removed from heard, so the next call waits for a fresh
        // one.
        Intent status = heard.stream().filter(i -> i.getAction().equals(SMS_STATUS)).findFirst().get();
        heard.remove(status);
        return status.getStringExtra(SMS_STATUS);
    }

    /** Android's answer to "is there internet": the active network with or without the internet capability. */
    void online(boolean internet) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The new capabilities replace those of the active network; without the internet
        // capability added, the network reports none.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    Map<String, Object> lastSms() {
        // Returns the backend's latest SMS record, whose numbers and message keys the SMS test
        // reads.
        return backend.messages().get(backend.messages().size() - 1);
    }

    <T> T last(Class<T> type) {
        // reduce keeps the latest matching post, and the result is null when nothing of that type
        // was posted.
        return posted.stream().filter(type::isInstance).map(type::cast).reduce((a, b) -> b).orElse(null);
    }

    void local(String action, String... extra) {
        Intent intent = new Intent(action);
        // The varargs are read as a single key followed by its value.
        if (extra.length > 0) intent.putExtra(extra[0], extra[1]);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // LocalBroadcastManager delivers through the main looper, so idle(0) runs the receivers
        // before the caller checks anything.
        idle(0);
    }

    void idle(long ms) {
        // idleFor advances the main looper's clock and runs the work that falls due within that
        // time.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    void system(Intent intent) {
        // System broadcasts also reach receivers through the main looper, hence the idle.
        app.sendBroadcast(intent);
        idle(0);
    }

    List<String> heard() {
        // Idles first so broadcasts still queued are recorded before the list is read.
        idle(0);
        return heard.stream().map(Intent::getAction).collect(Collectors.toList());
    }

    static List<Integer> events() {
        // Returns the codes of all stored Event rows in listAll order, which the tests use for
        // order checks.
        return SugarRecord.listAll(Event.class).stream().map(Event::getCode).collect(Collectors.toList());
    }

    String s(int id) {
        return app.getString(id);
    }

    CharSequence title() {
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    CharSequence text() {
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    List<ScanSettings> scans() {
        // Keeps only the scans that use the service's own callback.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().stream()
                .filter(p -> p.scanCallback() == service.scanCallback).map(p -> p.scanSettings()).collect(Collectors.toList());
    }
}
