package com.tallevex.tippy.ui.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tallevex.tippy.Host;
import com.tallevex.tippy.MyApplication;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.Tippy;
import com.tallevex.tippy.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import backend.BackendServer;
import app.rating.dialog.RatingDialog;
import shared.util.time.TimeUtils;

/** Set-up shared by the main-screen tests: a signed-in user, the phone's requirements met, the user's devices on the backend. */
final class MainScreen {

    final BackendServer backend;
    final String email = "main-" + UUID.randomUUID() + "@example.com";
    final String token;
    /** Local broadcasts the screen sends to the service (without the package). */
    final List<String> sent = new ArrayList<>();
    ActivityController<MainActivity> controller;

    MainScreen() throws Exception {
        backend = Host.start();
        backend.addUser(email, "secret123");
        token = backend.tokenFor(email);
        // an FCM token already registered and the first access over, unless a test says otherwise
        prefs().edit().putString("JWT_TOKEN_STRING_PREFERENCES", token)
                .putString("FCM_TOKEN_STRING_PREFERENCES", "fcm-registered").putBoolean("IS_FCM_TOKEN_STORED_IN_DB", true)
                .putBoolean("IS_USER_FIRST_ACCESS", false).commit();
        // permissions granted, Bluetooth and location on: the screen does not stop in the requirements flow
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        IntentFilter toService = new IntentFilter();
        for (String a : new String[]{"DATASET_UPDATED", "STOP_ALARM_SMS", "STOP_ALARM_RINGTONE", "SHOW_STOP_SOUND_NOTIFICATION"}) {
            toService.addAction("com.tallevex.tippy.ble." + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction().substring("com.tallevex.tippy.ble.".length()));
            }
        }, toService);
    }

    static SharedPreferences prefs() {
        return MyApplication.getApplicationSharedPreferences();
    }

    /** Calls the backend as the user. */
    int call(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/app/api/v2/" + path).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) {
            o.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode();
    }

    void addDevice(String serial, String mac, String name) throws Exception {
        backend.addProduct(serial);
        int status = call("POST", "tippys/", "{\"serial_number\":\"" + serial + "\",\"mac_address\":\"" + mac
                + "\",\"name\":\"" + name + "\"}");
        if (status != 201) throw new AssertionError("device not added: " + status);
    }

    /** A device record of the phone's own (Sugar). */
    static Tippy storeDevice(String serial, String name, boolean broken) {
        Tippy t = new Tippy();
        t.setSerial_number(serial);
        t.setName(name);
        t.setBroken(broken);
        t.save();
        return t;
    }

    /** Starts the main screen and waits until a device-list download it started has been answered. */
    MainActivity open() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        Host.await(() -> a.loadingLayout.getVisibility() == View.GONE);
        idle();
        return a;
    }

    /** Sends a service broadcast, as AppForegroundService.broadcastTippyAction does (mac null: none). */
    static void broadcast(String action, String mac) {
        Intent intent = new Intent(action);
        if (mac != null) intent.putExtra("PARAMS_TIPPY_ADDRESS", mac);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(MainActivity a, int position) {
        return a.tippyListView.getChildAt(position);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static <T> T fragment(MainActivity a, Class<T> type) {
        return type.cast(a.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()));
    }

    /** The user taps a number of stars on the rating dialog MainActivity shows. */
    static void rate(float stars) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            RatingBar bar = d instanceof RatingDialog && d.isShowing() ? find(d.getWindow().getDecorView()) : null;
            if (bar != null) bar.getOnRatingBarChangeListener().onRatingChanged(bar, stars, true);
        }
        idle();
    }

    private static RatingBar find(View v) {
        if (v instanceof RatingBar bar) return bar;
        for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) {
            RatingBar found = find(g.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** What AlarmRunnable does when a seat with a child on it drops: the alarm clock starts and the screen is told. */
    static Tippy raiseAlarm(long startedSecondsAgo) {
        Tippy t = DataManager.getinstance().getTippyDataSet().get(0);
        DataManager.getinstance().setAlarmStartTime(TimeUtils.currentTimestamp() - startedSecondsAgo);
        DataManager.getinstance().setAlarmProgressBarCounter(0);
        broadcast("ACTION_START_ALARM_MODE", t.getMac_address());
        t.setAllarmed(true);
        return t;
    }

    /** The restore dialog's message, once the backend's firmware check has let it show. */
    static String restoreMessage() throws InterruptedException {
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog d && d.isShowing());
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }
}
