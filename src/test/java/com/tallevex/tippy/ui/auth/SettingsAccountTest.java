/*
 * Tests the account actions of the settings screen against a signed-in user that start() prepares.
 * start() adds rita to the backend, stores her token in the preferences and in DataManager, and
 * saves a User row with login type "default" as the current user. change() drives the
 * change-password screen, and login() posts straight to /auth so its status shows which password
 * the backend now accepts. The logout tests also register a push-token session and a device, then
 * check that logout clears the session, sensors, notification, local rows and token, and that a
 * second account later sees only its own device.
 */
package com.tallevex.tippy.ui.auth;

import static com.tallevex.tippy.ui.auth.AuthFlow.call;
import static com.tallevex.tippy.ui.auth.AuthFlow.click;
import static com.tallevex.tippy.ui.auth.AuthFlow.text;
import static com.tallevex.tippy.ui.auth.AuthFlow.type;
import static com.tallevex.tippy.ui.auth.AuthFlow.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.orm.SugarRecord;
import com.tallevex.tippy.AppStart;
import com.tallevex.tippy.Host;
import com.tallevex.tippy.MyApplication;
import com.tallevex.tippy.R;
import com.tallevex.tippy.ble.AppForegroundService;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.Event;
import com.tallevex.tippy.model.Tippy;
import com.tallevex.tippy.model.User;
import com.tallevex.tippy.ui.MainActivity;
import com.tallevex.tippy.ui.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The account jobs of the settings screen: change password and logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAccountTest {

    private BackendServer backend;
    /**
     * rita's bearer token, used for direct backend calls and stored as the signed-in token.
     */
    private String token;

    @Before
    public void start() throws Exception {
        backend = Host.start();
        backend.addUser("rita@example.com", "Secret123");
        token = backend.tokenFor("rita@example.com"); // signed in: token and user stored as a sign-in leaves them
        // commit() writes the preferences synchronously, so the token is there before any screen
        // is built.
        MyApplication.getApplicationSharedPreferences().edit().putString("JWT_TOKEN_STRING_PREFERENCES", token).commit();
        DataManager.getinstance().setJWT_Token(token);
        User user = new User();
        user.setLogin_type("default");
        user.save();
        DataManager.getinstance().setCurrentUser(user);
    }

    private static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * intent may be null, in which case Robolectric builds a default intent; the screen is filled
     * with the three passwords and submitted.
     */
    private static ChangePasswordActivity change(Intent intent, String current, String next, String confirm) {
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        type(screen, R.id.current_password, current);
        type(screen, R.id.new_password, next);
        type(screen, R.id.confirm_new_password, confirm);
        click(screen, R.id.btn_change_pwd);
        return screen;
    }

    /**
     * Returns the HTTP status of a password sign-in; 200 means the backend accepts that password.
     */
    private static int login(String password) throws Exception {
        return call("POST", "/auth", null, "{\"username\":\"rita@example.com\",\"password\":\"" + password
                + "\",\"login_type\":\"default\",\"action\":\"login\"}");
    }

    @Test
    public void changePasswordFromSettingsSetsTheNewOneAndLogsTheChange() throws Exception {
        SettingsActivity settings = settings();
        // The fifth settings entry starts the change-password screen, and its recorded intent is
        // used to build that screen.
        click(settings, R.id.activitySettings_SettingsLayout_5);
        ChangePasswordActivity screen = change(shadowOf(settings).getNextStartedActivity(), "Secret123", "Better456", "Better456");
        Host.await(screen::isFinishing);
        assertEquals(text(R.string.password_changed_success), ShadowToast.getTextOfLatestToast());
        // The progress dialog has been hidden by the time the screen finishes.
        assertFalse(screen.progressDialog.isShowing());
        assertEquals(200, login("Better456"));
        // A successful change is also stored locally as an Event with the CHANGE_PASSWORD code.
        assertTrue(SugarRecord.listAll(Event.class).stream().anyMatch(e -> e.getCode() == Event.CHANGE_PASSWORD));
    }

    @Test
    public void changePasswordRulesAndRefusalShowTheirMessages() throws Exception {
        // Each row holds the new password, its confirmation and the expected toast: "Short1a" has
        // seven characters, "Lettersonly" has no digit, an empty confirmation makes the form
        // invalid, and "Better457" does not match.
        String[][] local = {{"Short1a", "Short1a", text(R.string.lenght_min_8)},
                {"Lettersonly", "Lettersonly", text(R.string.valid_password_8)},
                {"Better456", "", text(R.string.invalid_form)}, {"Better456", "Better457", text(R.string.pwd_not_matching)}};
        for (String[] c : local) {
            ChangePasswordActivity screen = change(null, "Secret123", c[0], c[1]);
            assertEquals(c[0] + "/" + c[1], c[2], ShadowToast.getTextOfLatestToast());
            // Local refusals never show the progress bar, unlike the wrong current password below,
            // whose hidden bar the test must wait for.
            assertFalse(visible(screen, R.id.progbar_new_password));
        }
        ChangePasswordActivity wrong = change(null, "Wrong1234", "Better456", "Better456");
        Host.await(() -> !visible(wrong, R.id.progbar_new_password));
        assertEquals(text(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing());
        // After the refusal the old password still works.
        assertEquals(200, login("Secret123"));
    }

    /**
     * Taps logoff, then the given button of the confirmation dialog, and drains the looper so the
     * choice is acted on.
     */
    private static void logout(SettingsActivity settings, int button) {
        click(settings, R.id.activitySettings_SettingsLayout_logoff);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True while the backend still holds a session for the push token "fcm-rita".
     */
    private boolean session() {
        return backend.sessions().stream().anyMatch(s -> "fcm-rita".equals(s.get("fcm_token")));
    }

    /** The main screen as the user opens it, once its device-list download has been answered. */
    private static MainActivity mainScreen() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list's download is answered once the loading layout is GONE.
        Host.await(() -> main.loadingLayout.getVisibility() == View.GONE);
        return main;
    }

    /**
     * Registers a device with the backend for the account of the given bearer token.
     */
    private static void addDevice(String bearer, String serial, String mac) throws Exception {
        call("POST", "/tippys/", bearer, "{\"serial_number\":\"" + serial + "\",\"mac_address\":\"" + mac + "\",\"name\":\"Seat\"}");
    }

    @Test
    public void logoutDeletesTheSessionStopsWatchingTheSensorsAndLeavesForSignInAlsoNextTime() throws Exception {
        // the session the app registered for its push token
        MyApplication.getApplicationSharedPreferences().edit().putString("FCM_TOKEN_STRING_PREFERENCES", "fcm-rita")
                .putBoolean("IS_FCM_TOKEN_STORED_IN_DB", true).commit();
        // The session under the push token is created with rita's token, so the first assertion
        // after logout can show it was deleted.
        call("POST", "/sessions/fcm-rita", token, "{\"os_type\":\"android\"}");
        addDevice(token, "SN000001", "AA:00:00:00:00:01");
        MainActivity main = mainScreen();
        // Starting the service produces the single active notification checked next.
        AppForegroundService service = Robolectric.buildService(AppForegroundService.class).create().startCommand(0, 1).get();
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        assertEquals(1, notifications.getActiveNotifications().length);
        SettingsActivity settings = settings();
        logout(settings, DialogInterface.BUTTON_POSITIVE);
        Host.await(settings::isFinishing);
        // A final idle lets the work queued by the finishing settings screen run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(session());
        assertTrue("the task and the service end", main.isFinishing() && shadowOf(service).isStoppedBySelf());
        assertEquals(0, notifications.getActiveNotifications().length);
        // Both the device rows and the user rows are gone locally.
        assertEquals(0, SugarRecord.count(Tippy.class) + SugarRecord.count(User.class));
        assertTrue(DataManager.getinstance().getTippyDataSet().isEmpty());
        assertNull(MyApplication.getApplicationSharedPreferences().getString("JWT_TOKEN_STRING_PREFERENCES", null));
        Intent signIn = shadowOf(settings).getNextStartedActivity();
        // The sign-in screen that logout starts stays open, so it does not skip ahead to the main
        // screen.
        assertFalse(Robolectric.buildActivity(AuthActivity.class, signIn).setup().get().isFinishing());
        assertEquals(AuthActivity.class, AppStart.follow(3, false).get(1).getClass()); // the next start

        // A second account with its own device signs in on the same install.
        backend.addUser("sam@example.com", "Secret123"); // another account signs in
        addDevice(backend.tokenFor("sam@example.com"), "SN000002", "AA:00:00:00:00:02");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edit_signin_email, "sam@example.com");
        type(login, R.id.edit_signin_password, "Secret123");
        click(login, R.id.btn_signin_form);
        Host.await(login::isFinishing);
        // The main list holds one entry, sam's, so none of rita's devices carried over.
        assertEquals(1, mainScreen().tippyListView.getAdapter().getCount());
        assertEquals("AA:00:00:00:00:02", DataManager.getinstance().getTippyDataSet().get(0).getMac_address());
    }

    @Test
    public void logoutCancelledOrOfflineKeepsTheUserSignedIn() throws Exception {
        // Here the push token is set only in DataManager, not in the preferences.
        DataManager.getinstance().setFCM_Token("fcm-rita");
        call("POST", "/sessions/fcm-rita", token, "{\"os_type\":\"android\"}");
        SettingsActivity settings = settings();
        // The negative button cancels, so the positive attempt below is the one that meets the
        // lost connection.
        logout(settings, DialogInterface.BUTTON_NEGATIVE);
        // A null active network makes the app see itself as offline.
        shadowOf((ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        logout(settings, DialogInterface.BUTTON_POSITIVE);
        assertEquals(text(R.string.internet_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        assertNull(shadowOf(settings).getNextStartedActivity());
        // The stored token and the backend session both survive, so the user stays signed in.
        assertEquals(token, MyApplication.getApplicationSharedPreferences().getString("JWT_TOKEN_STRING_PREFERENCES", null));
        assertTrue(session());
    }
}
