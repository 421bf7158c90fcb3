/*
 * Shared fixture and helpers for the device screen tests. start signs a new user in on the backend
 * that Host.start returns and sets the phone up as the requirements screen would: Bluetooth,
 * location, permissions and a contacts provider. stored then creates a device on that backend and
 * mirrors it into the Sugar store and DataManager, and open builds TippyActivity on top of that
 * state. The static backend, email and token are set by start and read by stored and by the tests,
 * so start must run first in every test. The remaining helpers wrap clicks, typing, dialog
 * reading, activity results and a simulated BLE sensor; those that trigger UI work end by idling
 * the main looper.
 */
package com.tallevex.tippy.ui.device;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.tallevex.tippy.Host;
import com.tallevex.tippy.MyApplication;
import com.tallevex.tippy.R;
import com.tallevex.tippy.ble.AppForegroundService;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.Tippy;
import com.tallevex.tippy.ui.TippyActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import app.ble.BleUuids;
import backend.BackendServer;

/** Shared set-up of the device screen tests: a signed-in phone that meets the requirements, the service, the sensor. */
final class Rig {
    /**
     * View ids of TippyActivity, shared with the tests through a static import.
     */
    static final int SERIAL = R.id.activityTippy_serialnumber_edittext;
    static final int SAVE = R.id.activityTippy_saveTippy_button;
    static final int NAME = R.id.activityTippy_configurationLayout_labelContainer_nameText;
    static final int TEL_1 = R.id.activityTippy_configurationLayout_telephoneNumberContainer_tel_1;
    static final int NAME_1 = R.id.activityTippy_configurationLayout_telephoneNumberContainer_tel_1_name;
    static final int TEL_2 = R.id.activityTippy_configurationLayout_telephoneNumberContainer_tel_2;
    static final int TEL_3 = R.id.activityTippy_configurationLayout_telephoneNumberContainer_tel_3;
    /**
     * Replaced by every start(); kept static so the static helpers and the statically imported
     * test code read the same user.
     */
    static BackendServer backend;
    static String email;
    static String token;

    /** Signed in; Bluetooth on, location on and allowed (as the requirements screen leaves the phone). */
    static void start() throws Exception {
        backend = Host.start();
        // A random address gives every test its own user and an empty device list, even on a
        // backend that keeps earlier users.
        email = "parent-" + UUID.randomUUID() + "@example.com";
        backend.addUser(email, "secret123");
        token = backend.tokenFor(email);
        // The token goes both into the preferences and into DataManager, which is where a
        // signed-in app keeps it.
        MyApplication.getApplicationSharedPreferences().edit().putString("JWT_TOKEN_STRING_PREFERENCES", token).commit();
        DataManager.getinstance().setJWT_Token(token);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        // Registers the Contacts class below under the contacts authority, so the screen's contact
        // queries are answered by it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        // FileProvider keeps the roots it read in a static cache; each test's app has its own cache folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The foreground service, started as MainActivity starts it. */
    static AppForegroundService service() {
        // Passes flags 0 and start id 1. The idle then lets whatever the service posted during
        // start run before it is returned.
        AppForegroundService service = Robolectric.buildService(AppForegroundService.class).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    static TippyActivity open(String mac) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TippyActivity.class);
        // With a null address no extra is added, which opens the screen for a new device.
        if (mac != null) intent.putExtra("extra.mac_address", mac);
        // setup() takes the activity through create, start and resume, so its views are ready when
        // it is returned.
        TippyActivity screen = Robolectric.buildActivity(TippyActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    /** Types a serial and presses search, until the searching dialog is up (the backend knew the product). */
    static void search(TippyActivity screen, String serial) throws Exception {
        type(screen, SERIAL, serial);
        click(screen, R.id.activityTippy_searchTippy_button);
        // The searching dialog appears only after the backend has answered, so the helper polls
        // for it instead of idling once.
        Host.await(() -> screen.mProgressDialog != null && screen.mProgressDialog.isShowing());
    }

    static void idle() {
        // Runs every task due now on the main looper without moving the clock forward; timed tasks
        // need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity screen, int id, String text) {
        EditText field = screen.findViewById(id);
        field.setText(text);
        // Clears any error mark a previous validation left on the field.
        field.setError(null);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** The activity started for a result; unless resultCode is 0, Android hands back the other app's answer. */
    static ShadowActivity.IntentForResult answer(Activity screen, String action, int resultCode, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // A null action skips the check; otherwise a request for another action fails the test and
        // prints the intent.
        if (action != null && !action.equals(request.intent.getAction())) throw new AssertionError(request.intent);
        if (resultCode != 0) shadowOf(screen).receiveResult(request.intent, resultCode, data);
        idle();
        return request;
    }

    /** The message of the dialog on screen. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog exists, the latest dialog is not showing, or it has no
        // standard message view.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The sensor: advertises its iBeacon to the running scans; a connection finds its serial and alarm control (with CCCD). */
    static void advertise(String mac, String serial) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        // Runs when the app connects to this device: it adds two discoverable services to the
        // GATT, device info holding the serial and the alarm service holding the control
        // characteristic.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService info = new BluetoothGattService(BleUuids.DEVICE_INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic sn = new BluetoothGattCharacteristic(BleUuids.SERIAL_NUMBER_CHAR, PROPERTY_READ, PERMISSION_READ);
            // The serial becomes the characteristic's value for reads.
            sn.setValue(serial);
            info.addCharacteristic(sn);
            BluetoothGattService alarm = new BluetoothGattService(BleUuids.TIPPY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(BleUuids.ALARM_CONTROL_CHAR, PROPERTY_NOTIFY, PERMISSION_READ);
            // The client configuration descriptor is writable, so the app can turn on
            // notifications for the alarm control.
            control.addDescriptor(new BluetoothGattDescriptor(BleUuids.CLIENT_CONFIG_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
            alarm.addCharacteristic(control);
            shadowOf(gatt).addDiscoverableService(info);
            shadowOf(gatt).addDiscoverableService(alarm);
            // Posted rather than called directly, so the connected callback reaches the app on a
            // later main-looper turn, after the connect call has returned.
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(mac));
        });
        byte[] record = new byte[30]; // flags AD, then Apple iBeacon with the app's UUID
        byte[] head = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15, (byte) 0xB8, 0x10, 0x73, 0x6B, 0x11, (byte) 0xFC, (byte) 0x85,
                (byte) 0xC3, 0x17, 0x62, (byte) 0x80, (byte) 0xDF, 0x65, (byte) 0x8F, 0x0B, 0x34};
        // The head fills the start of the record; the remaining bytes of the 30 stay zero.
        System.arraycopy(head, 0, record, 0, head.length);
        // RSSI -50 and timestamp 0.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0);
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans()) {
            // A scan gets the result only if at least one of its filters matches. A scan started
            // with no filters gets nothing here, because anyMatch over an empty list is false.
            if (scan.scanCallback() != null && scan.scanFilters().stream().anyMatch(f -> f.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        idle();
    }

    /** A device added before: on the backend, stored and listed on the phone as the app's save leaves it. */
    static Tippy stored(String serial, String mac) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/app/api/v2/tippys/").openConnection();
        // setDoOutput makes the connection send a POST, and the bearer token creates the device
        // for this test's user.
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        // Only the serial and the MAC go to the backend; name, avatar and phone lists are set on
        // the local row only.
        c.getOutputStream().write(new JSONObject(Map.of("serial_number", serial, "mac_address", mac)).toString().getBytes());
        Tippy tippy = new Tippy();
        // Reading the response ends the request; the integer id from the JSON answer becomes the
        // idB810 string, so id 12 gives "12".
        tippy.setIdB810(String.valueOf(new JSONObject(new String(c.getInputStream().readAllBytes())).getInt("id")));
        tippy.setSerial_number(serial);
        tippy.setMac_address(mac);
        tippy.setName("Seat");
        tippy.setAvatar("not_set");
        // The same three-slot, ';'-separated format the screen parses: one number, then two blank
        // slots.
        tippy.setTelephone_numbers("+39 3331234567;;");
        tippy.setTelephone_names("Mum;;");
        tippy.setTelephone_countries("IT;US;US;");
        tippy.save();
        // The same object is listed in DataManager, so later changes made to the returned Tippy
        // are also seen by the screen's list.
        DataManager.getinstance().getTippyDataSet().add(tippy);
        return tippy;
    }

    /** A picture as a camera or the gallery delivers it (PNG, 400 x 300). */
    static byte[] picture() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 400 x 300 RGB image encoded as PNG.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The system contacts as the screen reads them: contact 7 has one number, 8 two, 9 one in international form. */
    public static class Contacts extends ContentProvider {
        /**
         * In each array, the first element is the display name and the rest are phone numbers.
         */
        static final Map<String, String[]> PEOPLE = Map.of("7", new String[]{"Grandma", "3470000001"},
                "8", new String[]{"Dad", "3480000001", "3480000002"}, "9", new String[]{"Uncle", "+393490000001"});

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // There are two query shapes. A contact URI returns one row built from its last
            // segment; any other URI is treated as the phone-number query, with the contact id in
            // args[0].
            if (uri.getPath().startsWith("/contacts/")) { // the picked contact
                MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "display_name", "has_phone_number"});
                cursor.addRow(new Object[]{uri.getLastPathSegment(), PEOPLE.get(uri.getLastPathSegment())[0], "1"});
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{"data1"}); // data/phones WHERE contact_id = ?
            String[] person = PEOPLE.get(args[0]);
            // Starts at 1 to skip the name, so contact 8 yields two rows and the others yield one.
            for (int i = 1; i < person.length; i++) cursor.addRow(new Object[]{person[i]});
            return cursor;
        }

        /**
         * The screen only reads contacts, so the other operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
