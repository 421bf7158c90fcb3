package com.tallevex.tippy.fota;

import static no.nordicsemi.android.dfu.DfuBaseService.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.bluetooth.*;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.orm.SugarRecord;
import com.tallevex.tippy.*;
import com.tallevex.tippy.ble.AppForegroundService;
import com.tallevex.tippy.model.*;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.*;
import java.util.List;
import java.util.stream.Collectors;

import app.ble.BleUuids;
import backend.BackendServer;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/** Shared set-up of the firmware-update tests: a signed-in user, one stored sensor, the service, the update screen. */
final class FotaBench {

    static final String SERIAL = "SN000001", MAC = "C0:FF:EE:00:00:10", EMAIL = "fota@example.com";
    static final String DFU_MAC = "C0:FF:EE:00:00:11"; // the sensor's bootloader advertises the next address
    final Application app = RuntimeEnvironment.getApplication();
    final BackendServer backend;
    AppForegroundService service;
    private ActivityController<FotaActivity> current;
    private Dialog lastDialog;
    private int dfuStarts;

    FotaBench() throws Exception {
        // EventBus, LocalBroadcastManager and the DFU helper's receiver are JVM-wide: start each test without the last one's.
        clear(EventBus.class, "defaultInstance");
        clear(LocalBroadcastManager.class, "mInstance");
        clear(DfuServiceListenerHelper.class, "mProgressBroadcastReceiver");
        backend = Host.start();
        // What the user granted and switched on before: the app's requirements (Bluetooth, location, permissions).
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        BluetoothAdapter.getDefaultAdapter().enable();
        backend.addUser(EMAIL, "secret123");
        String token = backend.tokenFor(EMAIL);
        MyApplication.getApplicationSharedPreferences().edit().putString("JWT_TOKEN_STRING_PREFERENCES", token).commit();
        DataManager.getinstance().setJWT_Token(token);
        Tippy tippy = new Tippy();
        tippy.serial_number = SERIAL;
        tippy.mac_address = MAC;
        tippy.setCurrentFwVersion("01.03.00");
        tippy.save();
        DataManager.getinstance().getTippyDataSet().add(tippy);
        if (backend.devices(EMAIL).isEmpty()) { // the account's devices, which the main screen syncs with
            HttpURLConnection post = (HttpURLConnection) new URL(backend.baseUrl() + "/app/api/v2/tippys").openConnection();
            post.setDoOutput(true);
            post.setRequestProperty("Authorization", "Bearer " + token);
            post.getOutputStream().write(("name=Rear+seat&serial_number=" + SERIAL + "&mac_address=" + MAC).getBytes()); // a form POST
            assertEquals(2, post.getResponseCode() / 100);
        }
    }

    void service() {
        if (service == null) service = Robolectric.buildService(AppForegroundService.class).create().startCommand(0, 1).get();
    }

    /** A sensor, with its command characteristic, connected to the running service. */
    BluetoothGatt connectSensor(String address, String name) {
        service();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The service's scan would connect the sensor; here the sensor answers the service's GATT callback directly.
        BluetoothGatt gatt = device.connectGatt(service, false, service.gattCallback);
        BluetoothGattService command = new BluetoothGattService(BleUuids.TIPPY_COMMAND_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        command.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.TIPPY_COMMAND_CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(command);
        shadowOf(gatt).notifyConnection(address);
        return gatt;
    }

    /** The update screen as the device screen or the restore dialog starts it. */
    ActivityController<FotaActivity> fota(String mac, boolean pin, String url) {
        Intent intent = new Intent(app, FotaActivity.class)
                .putExtra("device_name", "Rear seat").putExtra("device_serial_number", SERIAL)
                .putExtra("device_mac_address", mac).putExtra("is_pin_required", pin).putExtra("url", url);
        return Robolectric.buildActivity(FotaActivity.class, intent).setup();
    }

    /** A fresh update screen (no PIN) that has started DFU; the previous one is closed. */
    FotaActivity startedUpdate(String mac) throws InterruptedException {
        if (current != null) current.pause().stop().destroy();
        current = fota(mac, false, firmwareUrl("01.01.00"));
        awaitDfuStart(mac);
        return current.get();
    }

    String firmwareUrl(String version) {
        return backend.baseUrl() + "/app/api/v2/firmware/files/" + version + ".zip";
    }

    /** Waits for the next DFU service start and checks its zip and address. */
    void awaitDfuStart(String mac) throws InterruptedException {
        Host.await(() -> dfuIntents().size() > dfuStarts);
        Intent started = dfuIntents().get(dfuStarts++);
        assertEquals(mac, started.getStringExtra(EXTRA_DEVICE_ADDRESS));
        assertEquals(app.getCacheDir() + "/fota_archive/firmware.zip", started.getStringExtra(EXTRA_FILE_PATH));
    }

    List<Intent> dfuIntents() {
        return shadowOf(app).getAllStartedServices().stream().filter(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(DfuService.class.getName())).collect(Collectors.toList());
    }

    /** What the DFU service broadcasts: a percentage or a PROGRESS_* state; or ERROR_DEVICE_DISCONNECTED when the link is lost. */
    void dfuProgress(String mac, int value) {
        broadcast(new Intent(BROADCAST_PROGRESS).putExtra(EXTRA_DATA, value).putExtra(EXTRA_DEVICE_ADDRESS, mac));
    }

    void dfuLinkLost(String mac) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_DATA, ERROR_DEVICE_DISCONNECTED)
                .putExtra(EXTRA_ERROR_TYPE, ERROR_TYPE_OTHER).putExtra(EXTRA_DEVICE_ADDRESS, mac));
    }

    /** What the service broadcasts when it connected to a sensor stuck in its bootloader. */
    void brokenDeviceFound(String address) {
        broadcast(new Intent("ACTION_BROKEN_DEVICE_FOUND").putExtra("PARAMS_TIPPY_ADDRESS", address));
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(intent);
    }

    /** Waits for the next dialog on screen. */
    AlertDialog awaitDialog() throws InterruptedException {
        Dialog last = lastDialog;
        Host.await(() -> ShadowDialog.getLatestDialog() != last && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        lastDialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) lastDialog;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(); // the dialog hands the click on through its handler
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The result message, once the result is on screen. */
    static String result(FotaActivity fota) {
        assertEquals(View.VISIBLE, fota.updateCompleteContainer.getVisibility());
        return fota.updateFeedbackText.getText().toString();
    }

    static List<Integer> events() {
        return SugarRecord.listAll(Event.class).stream().map(Event::getCode).collect(Collectors.toList());
    }

    static Tippy stored() {
        return SugarRecord.find(Tippy.class, "serialnumber = ?", SERIAL).get(0);
    }

    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
