/*
 * Robolectric tests of the requirements flow, against a backend started for each test. Set-up
 * denies both location permissions, turns Bluetooth and location off, and records the suffix of
 * each requirements broadcast. The tests then drive MainActivity and RequirementsActivity by
 * pressing dialog buttons, answering permission requests, sending system broadcasts and posting
 * event-bus events. They check the rows, the permission requested, the result codes and the last
 * broadcast. The screen controller is kept in a field so that leave() can pause it after each
 * test.
 */
package com.tallevex.tippy.ui.settings;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.tallevex.tippy.ui.settings.Ui.latestDialog;
import static com.tallevex.tippy.ui.settings.Ui.message;
import static com.tallevex.tippy.ui.settings.Ui.press;
import static com.tallevex.tippy.ui.settings.Ui.shows;
import static com.tallevex.tippy.ui.settings.Ui.tap;
import static com.tallevex.tippy.ui.settings.Ui.title;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tallevex.tippy.Host;
import com.tallevex.tippy.MyApplication;
import com.tallevex.tippy.R;
import com.tallevex.tippy.permissions.RequirementsActivity;
import com.tallevex.tippy.ui.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;
import holder.IntValue;
import holder.Placeholder;

/** Requirements: base screens ask for what is missing, the requirements screen gets it. */
@RunWith(RobolectricTestRunner.class)
public class RequirementsTest {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION;

    private BackendServer backend;
    private Application app;
    /**
     * Keeps only the latest requirements broadcast, reduced to "OK" or "KO"; it stays null until
     * one arrives.
     */
    private String broadcast;
    /**
     * Set only by signedInMainScreen, so it is null in tests that open RequirementsActivity alone;
     * leave() checks for that.
     */
    private ActivityController<MainActivity> mainScreen;

    @Before
    public void nothingGranted() throws Exception {
        backend = Host.start();
        app = RuntimeEnvironment.getApplication();
        // Every test starts with nothing granted; a test that needs a permission grants it itself,
        // through the shadow application.
        shadowOf(app).denyPermissions(FINE, BACKGROUND);
        bluetoothAndLocation(false);
        IntentFilter filter = new IntentFilter("com.tallevex.tippy.REQUIREMENTS_OK");
        filter.addAction("com.tallevex.tippy.REQUIREMENTS_KO");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The suffix is whatever follows the last underscore, so
                // "com.tallevex.tippy.REQUIREMENTS_OK" becomes "OK".
                broadcast = intent.getAction().substring(intent.getAction().lastIndexOf('_') + 1);
            }
        }, filter);
    }

    /**
     * Sets both system switches together; the first test flips them one at a time through the
     * shadows directly.
     */
    private void bluetoothAndLocation(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
    }

    /** The main screen (a base screen) of a signed-in user whose push token is registered and who has seen the tutorial. */
    private MainActivity signedInMainScreen() {
        // The token the backend issues for this user goes into the JWT preference, so the screen
        // built below opens as signed in; commit() writes synchronously, so the values are in
        // place before the activity is set up.
        backend.addUser("requirements@example.com", "secret123");
        MyApplication.getApplicationSharedPreferences().edit()
                .putString("JWT_TOKEN_STRING_PREFERENCES", backend.tokenFor("requirements@example.com"))
                .putString("FCM_TOKEN_STRING_PREFERENCES", "fcm").putBoolean("IS_FCM_TOKEN_STORED_IN_DB", true)
                .putBoolean("IS_USER_FIRST_ACCESS", false).commit();
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        return mainScreen.get();
    }

    /** Leaves the main screen, which takes it off the app-wide event bus. */
    @After
    public void leave() {
        if (mainScreen != null) mainScreen.pause();
    }

    /** The last requirements broadcast (OK or KO) once delivered. */
    private String last() {
        // LocalBroadcastManager delivers on the main looper, so idling first lets a broadcast sent
        // by the previous step reach the receiver; without it the field could still hold an older
        // value or null.
        ShadowLooper.idleMainLooper();
        return broadcast;
    }

    /** The action of the requirements row with this title (a row: title and info icon, short text, action). */
    private static Button action(Activity screen, int title) {
        // Each row is a group: child 0 holds the title (its first child) and the info icon, child
        // 2 is the action button. Titles are compared with the screen's own strings, so the match
        // does not depend on locale; a missing title fails the test.
        ViewGroup rows = screen.findViewById(R.id.activity_requirements_main);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            TextView rowTitle = (TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(0);
            if (rowTitle.getText().toString().equals(screen.getString(title))) return (Button) row.getChildAt(2);
        }
        throw new AssertionError("no row " + screen.getString(title));
    }

    private static int rows(Activity screen) {
        return ((ViewGroup) screen.findViewById(R.id.activity_requirements_main)).getChildCount();
    }

    private String requested(Activity screen) {
        // Only the first permission of the latest request is read; call this only after a request,
        // since getLastRequestedPermission is null before one.
        return shadowOf(screen).getLastRequestedPermission().requestedPermissions[0];
    }

    /** Android's answer to a permission request: the grant, the result, and the screen resumed. */
    private void answer(ActivityController<RequirementsActivity> controller, String permission, int requestCode, boolean grant) {
        // The grant goes in before the result, so a permission check made while the result is
        // handled or on resume already sees it. Pausing and resuming around the callback mirrors
        // the system dialog covering the screen; request code 1 is fine location and 2 is
        // background.
        if (grant) shadowOf(app).grantPermissions(permission);
        controller.pause();
        controller.get().onRequestPermissionsResult(requestCode, new String[]{permission},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        controller.resume();
    }

    @Test
    public void missingRequirementsAreAskedForAndMetOneByOne() {
        MainActivity main = signedInMainScreen();
        // With nothing met, the main screen broadcasts KO and shows the welcome dialog; its
        // positive button starts the requirements screen with request code 626.
        assertEquals("KO", last());
        assertEquals(main.getString(R.string.permission_dialog_welcome_title), title(main.requirementsDialog));
        press(main.requirementsDialog, BUTTON_POSITIVE);
        IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(626, opened.requestCode);

        ActivityController<RequirementsActivity> controller = Robolectric.buildActivity(RequirementsActivity.class, opened.intent).setup();
        RequirementsActivity screen = controller.get();
        // All four requirements are missing, so all four rows are listed.
        assertEquals("Bluetooth, location services, location, background location", 4, rows(screen));
        tap(action(screen, R.string.location_permission));
        assertEquals(FINE, requested(screen));
        // Fine location is granted before background location; the third test shows that tapping
        // background first gets an explanation and no request.
        answer(controller, FINE, 1, true);
        tap(action(screen, R.string.location_permission_background));
        assertEquals(BACKGROUND, requested(screen));
        answer(controller, BACKGROUND, 2, true);

        // The Bluetooth action reads "enable" until the adapter is on and "activated" afterwards.
        assertEquals(screen.getString(R.string.enable), action(screen, R.string.bluetooth).getText().toString());
        tap(action(screen, R.string.bluetooth));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        // What the system does once the user agrees: Bluetooth on and its state broadcast; then location on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A global broadcast, delivered on the main looper; the idle call below lets the screen
        // refresh the label before it is read.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.activated), action(screen, R.string.bluetooth).getText().toString());
        tap(action(screen, R.string.gps));
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));

        // With all four requirements met, the screen shows the ready dialog; accepting it finishes
        // the screen with RESULT_OK.
        Dialog ready = latestDialog();
        assertEquals(screen.getString(R.string.app_is_ready_to_be_used), message(ready));
        press(ready, BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        // Hands that result back to the main screen as the answer to the 626 request, after which
        // it broadcasts OK and shows the service-running text.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, null);
        assertEquals("OK", last());
        assertTrue(shows(main.getWindow().getDecorView(), main.getString(R.string.service_running)));
    }

    @Test
    public void ignoringLeavesASnackbarAndTheDialogFollowsTheRequirements() {
        // With the first configuration marked as done, the main screen shows the config title
        // instead of the welcome one.
        MyApplication.getApplicationSharedPreferences().edit().putBoolean("UPREF_IS_FIRST_CONFIGURATION", false).commit();
        MainActivity main = signedInMainScreen();
        assertEquals(main.getString(R.string.permission_dialog_config_title), title(main.requirementsDialog));
        // Ignoring the dialog leaves a snackbar whose action reopens the requirements screen; a
        // cancelled result from there broadcasts KO.
        press(main.requirementsDialog, BUTTON_NEGATIVE);
        assertFalse(main.requirementsDialog.isShowing());
        assertTrue(shows(main.snackbar.getView(), main.getString(R.string.service_not_available)));
        tap(main.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action));
        IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RequirementsActivity.class.getName(), opened.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        assertEquals("KO", last());

        // Bluetooth and location changes (the service posts them) re-check: still missing, the one dialog; all met, it closes.
        EventBus.getDefault().post(new IntValue(BluetoothAdapter.STATE_ON));
        // The first re-check, with requirements still missing, shows the dialog again; the second,
        // in the same state, must reuse that same dialog instead of opening another.
        Dialog dialog = main.requirementsDialog;
        assertTrue(dialog.isShowing());
        EventBus.getDefault().post(new IntValue(BluetoothAdapter.STATE_ON));
        assertSame(dialog, main.requirementsDialog);
        shadowOf(app).grantPermissions(FINE, BACKGROUND);
        bluetoothAndLocation(true);
        // Any re-check event works once everything is met: here a Placeholder post closes the
        // dialog and a fresh OK goes out.
        EventBus.getDefault().post(new Placeholder());
        assertFalse(dialog.isShowing());
        assertEquals("OK", last());
    }

    @Test
    public void permissionRowsExplainWhereDueAndADenialIsShown() {
        // The requirements screen on its own, with no main screen, so leave() has nothing to
        // pause.
        ActivityController<RequirementsActivity> controller = Robolectric.buildActivity(RequirementsActivity.class).setup();
        RequirementsActivity screen = controller.get();
        // Background location asked before fine location only explains the order and requests
        // nothing.
        tap(action(screen, R.string.location_permission_background));
        assertEquals(screen.getString(R.string.before_background_location_permission), message(latestDialog()));
        assertNull("no request before fine location", shadowOf(screen).getLastRequestedPermission());

        // With a rationale due for fine location, the tap shows the explanation first; the request
        // follows only after the positive button.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        tap(action(screen, R.string.location_permission));
        Dialog rationale = latestDialog();
        assertEquals(screen.getString(R.string.location_permission_desc), message(rationale));
        assertNull(shadowOf(screen).getLastRequestedPermission());
        press(rationale, BUTTON_POSITIVE);
        assertEquals(FINE, requested(screen));
        // A denied answer to request 1 brings up the permission-denied dialog.
        answer(controller, FINE, 1, false);
        assertEquals(screen.getString(R.string.permission_denied), title(latestDialog()));
    }

    @Test
    public void makersAutoStartScreenIsOfferedWhereThePhoneHasIt() {
        // The component and its ACTION_MAIN filter are registered so the package manager resolves
        // the auto-start screen; the requirements screen then adds a fifth row for it.
        ComponentName autoStart = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autoStart);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(autoStart, new IntentFilter(Intent.ACTION_MAIN));
        RequirementsActivity screen = Robolectric.buildActivity(RequirementsActivity.class).setup().get();
        assertEquals(5, rows(screen));

        tap(action(screen, R.string.power_manager_permission));
        press(latestDialog(), BUTTON_POSITIVE);
        assertEquals(autoStart, shadowOf(screen).getNextStartedActivity().getComponent());
        assertTrue(screen.powerManagerMissing);

        // With the manufacturer set to HUAWEI, the dialog for the same row hides its positive
        // button and shows only text.
        ShadowBuild.setManufacturer("HUAWEI");
        tap(action(screen, R.string.power_manager_permission));
        Button settings = ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(BUTTON_POSITIVE);
        assertEquals("Huawei: the text only", View.GONE, settings.getVisibility());
    }
}
