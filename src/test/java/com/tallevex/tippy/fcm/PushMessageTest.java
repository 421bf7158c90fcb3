/*
 * Exercises the app's Firebase messaging service directly. The service class is looked up in the
 * manifest by its MESSAGING_EVENT action and built with Robolectric, and its onMessageReceived or
 * onNewToken is called. Push tests store a named sensor, may open the main screen, deliver a data
 * message and read the result from the screen's alert dialog or the NotificationManager shadow.
 * Token tests check the shared preferences and the backend's recorded sessions. signIn and prefs
 * are static so EventLogTest reuses them.
 */
package com.tallevex.tippy.fcm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tallevex.tippy.Host;
import com.tallevex.tippy.MyApplication;
import com.tallevex.tippy.R;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.Tippy;
import com.tallevex.tippy.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import backend.BackendServer;
import shared.util.time.TimeUtils;

/**
 * Push messages and FCM tokens. Firebase's servers can't be had: the test hands the message or the token to the
 * service the manifest registers for MESSAGING_EVENT, as Firebase does.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private static final String EMAIL = "push-user@example.com";
    private BackendServer backend;
    private Application app;

    @Before
    public void start() throws Exception {
        backend = Host.start();
        backend.addUser(EMAIL, "secret123");
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * With the main screen resumed, the message shows as an alert whose text starts with the
     * sensor's name, and no notification carries that same text.
     */
    @Test
    public void pushWhileTheMainScreenIsOpenShowsInAnAlert() throws Exception {
        known("SN000001", "Car");
        MainActivity main = openMain().get();
        push("1", "SN000001");

        assertTrue(main.alertDialog.isShowing());
        assertEquals("Car: " + app.getString(R.string.too_much_sms),
                ((TextView) main.alertDialog.findViewById(android.R.id.message)).getText().toString());
        for (Notification shown : shadowOf(notifications()).getAllNotifications()) {
            assertNotEquals("Car: " + app.getString(R.string.too_much_sms), String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
    }

    /**
     * Once the main screen is stopped, the message becomes a notification whose content intent
     * reopens MainActivity, and no alert is created.
     */
    @Test
    public void pushInTheBackgroundShowsANotificationThatOpensTheMainScreen() throws Exception {
        known("SN000001", "Car");
        ActivityController<MainActivity> main = openMain();
        main.pause().stop(); // the user went to another app
        push("2", "SN000001");

        Notification notification = shadowOf(notifications()).getNotification(0);
        assertEquals(app.getString(R.string.user_banned), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertNull(main.get().alertDialog);
    }

    /**
     * The text is the stored name, a colon, then the type's text; type "505" gives "Car:  505
     * test" with two spaces. A serial the app doesn't know gives no notification.
     */
    @Test
    public void theTextNamesTheDeviceOfTheSerialAndOtherSerialsAreDropped() throws Exception {
        known("SN000001", "Car");
        push("505", "SN000001"); // no screen was opened: the notification alone
        assertEquals("Car:  505 test", shadowOf(notifications()).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Cleared first so the check below sees only what the second message produces.
        notifications().cancelAll();
        push("1", "SN000404");
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    /**
     * With the stored flag off, a new token must be saved locally, flagged once registered, and
     * reach the backend as a session with the user, the os type and the app's language string.
     */
    @Test
    public void aNewTokenIsStoredAndRegisteredWithTheBackend() throws Exception {
        signIn(backend.tokenFor(EMAIL));
        prefs().edit().putBoolean("IS_FCM_TOKEN_STORED_IN_DB", false).commit();
        firebaseService().onNewToken("fcm-token-new");
        // Registration completes later, so the test waits until DataManager holds the new token.
        Host.await(() -> "fcm-token-new".equals(DataManager.getinstance().getFCM_Token()));

        assertEquals("fcm-token-new", prefs().getString("FCM_TOKEN_STRING_PREFERENCES", null));
        assertTrue(prefs().getBoolean("IS_FCM_TOKEN_STORED_IN_DB", false));
        assertTrue(backend.sessions().contains(Map.of("fcm_token", "fcm-token-new", "user", EMAIL,
                "os_type", "android", "fcm_language", app.getString(R.string.language))));
    }

    /**
     * With no one signed in, the backend refuses the token and the flag goes from true to false.
     */
    @Test
    public void aTokenTheBackendRefusesTurnsTheStoredFlagOff() throws Exception {
        prefs().edit().putBoolean("IS_FCM_TOKEN_STORED_IN_DB", true).commit(); // the previous token; nobody signed in now
        firebaseService().onNewToken("fcm-token-refused");
        // The default is true, so the wait ends only once the app has written false.
        Host.await(() -> !prefs().getBoolean("IS_FCM_TOKEN_STORED_IN_DB", true));

        // kept, so that the main screen registers it after the next sign-in
        assertEquals("fcm-token-refused", prefs().getString("FCM_TOKEN_STRING_PREFERENCES", null));
        assertTrue(backend.sessions().stream().noneMatch(s -> "fcm-token-refused".equals(s.get("fcm_token"))));
    }

    // ---- set-up ----

    static SharedPreferences prefs() {
        return MyApplication.getApplicationSharedPreferences();
    }

    /** Signed in with the token; the FCM token is registered and the privacy check and the list download just done. */
    static void signIn(String token) {
        // Writes the session token, an FCM token already marked as stored, and both timestamps as
        // now; commit writes synchronously, so the app reads the values at once.
        prefs().edit().putString("JWT_TOKEN_STRING_PREFERENCES", token)
                .putString("FCM_TOKEN_STRING_PREFERENCES", "fcm-registered").putBoolean("IS_FCM_TOKEN_STORED_IN_DB", true)
                .putLong("LAST_PRIVACY_VERSION_CHECK", TimeUtils.currentTimestamp())
                .putLong("SP_LAST_DATA_DOWNLOAD_EPOCH", TimeUtils.currentTimestamp()).commit();
        // The running DataManager is given the same token as the preferences.
        DataManager.getinstance().setJWT_Token(token);
    }

    /** A sensor of this phone, stored and in the running app's list. */
    private static void known(String serial, String name) {
        // Saved as a row and added to DataManager's in-memory list, so both the database and the
        // running app include it.
        Tippy tippy = new Tippy();
        tippy.setSerial_number(serial);
        tippy.setName(name);
        tippy.save();
        DataManager.getinstance().getTippyDataSet().add(tippy);
    }

    private ActivityController<MainActivity> openMain() {
        // Signs in first; setup() then takes the activity through create, start and resume.
        signIn(backend.tokenFor(EMAIL));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The service Firebase hands MESSAGING_EVENT to, found in the manifest as Firebase finds it, created as Android does. */
    private FirebaseMessagingService firebaseService() throws Exception {
        // The intent is limited to the app's package; the resolved name is loaded and cast,
        // throwing ClassCastException if it doesn't extend FirebaseMessagingService.
        String name = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).serviceInfo.name;
        // Each call builds a new instance and runs its onCreate.
        return Robolectric.buildService(Class.forName(name).asSubclass(FirebaseMessagingService.class)).create().get();
    }

    /** A data message as FCM delivers it: sender, the device's serial, the message type and the time. */
    private void push(String type, String serial) throws Exception {
        Bundle message = new Bundle();
        message.putString("from", "1234567890");
        message.putString("sn", serial);
        message.putString("type", type);
        // The time is sent as a string, since FCM data values are strings.
        message.putString("timestamp", String.valueOf(TimeUtils.currentTimestamp()));
        firebaseService().onMessageReceived(new RemoteMessage(message));
        // Runs the main-looper work the message posted, such as a dialog or notification, before
        // the test checks.
        shadowOf(getMainLooper()).idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
