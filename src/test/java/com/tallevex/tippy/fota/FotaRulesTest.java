/*
 * Covers the rules beside the main jobs: the check's answers on the device screen and on a
 * restore, when a PIN is asked and which address an update uses, a sensor back at its old address,
 * the archive folder after logout, an empty URL, leaving the screen mid-update and the DFU
 * notification. As in the job tests, a new FotaBench is built before each test. Each step depends
 * on the state the previous step left.
 */
package com.tallevex.tippy.fota;

import static com.tallevex.tippy.fota.FotaBench.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.tallevex.tippy.R;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.Tippy;
import com.tallevex.tippy.ui.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import app.ui.ClearCacheRunnable;

/** The rules, branches and error paths the firmware-update jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FotaRulesTest {

    private FotaBench bench;

    @Before
    public void start() throws Exception {
        bench = new FotaBench();
    }

    @Test
    public void theDeviceScreenCheckAnswersUpToDateNoPinForAReplacedSensorAndErrors() throws Exception {
        // Equal to the running version, so there is nothing newer to offer and the check button
        // stays visible.
        bench.backend.putFirmware(SERIAL, "01.03.00"); // what the sensor already runs
        TippyActivity screen = Robolectric.buildActivity(TippyActivity.class,
                new Intent(bench.app, TippyActivity.class).putExtra("extra.mac_address", MAC)).setup().get();
        bench.connectSensor(MAC, "Tippy");
        View check = screen.findViewById(R.id.button_checkUpdate);
        check.performClick();
        assertEquals("The firmware is up to date.", message(bench.awaitDialog()));
        assertEquals(View.VISIBLE, check.getVisibility());

        // With a newer version offered, declining the offer records code 21.
        bench.backend.putFirmware(SERIAL, "01.04.00");
        check.performClick();
        click(bench.awaitDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(events().contains(21));
        // The stored sensor is edited in place so that each PIN and address case can be reached
        // without reconnecting.
        Tippy tippy = DataManager.getinstance().getTippyDataSet().get(0);
        tippy.setCurrentFwVersion("01.02.00"); // older than the firmware that asks for the PIN
        // The default of true makes a missing extra fail too, so the intent must carry false.
        assertFalse(offered(screen, check).getBooleanExtra("is_pin_required", true));
        // The version is put back, so the next case differs from the PIN case only by the broken
        // address.
        tippy.setCurrentFwVersion("01.03.00");
        tippy.setBrokenMacAddress(DFU_MAC); // a restore moved it to another address
        Intent started = offered(screen, check);
        // With a broken address stored, the update targets it instead of MAC and asks no PIN, even
        // on 01.03.00.
        assertEquals(DFU_MAC, started.getStringExtra("device_mac_address"));
        assertFalse(started.getBooleanExtra("is_pin_required", true));

        // An expired token makes the backend check fail; the error dialog and code 23 follow.
        DataManager.getinstance().setJWT_Token("expired");
        check.performClick();
        assertEquals("Could not check for updates.", message(bench.awaitDialog()));
        assertTrue(events().contains(23));
    }

    /** Checks for an update and starts the one offered; answers the intent of the update screen. */
    private Intent offered(TippyActivity screen, View check) throws InterruptedException {
        // getNextStartedActivity consumes what it returns, so each call yields the intent of this
        // offer only.
        check.performClick();
        click(bench.awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void theRestoreCheckAnswersForAnUnknownSensorUpToDateAndErrors() throws Exception {
        bench.backend.putFirmware(SERIAL, "01.00.00"); // no newer firmware than the bootloader's
        Robolectric.buildActivity(MainActivity.class).setup();

        // An address with no stored sensor gets the generic message, which names no serial.
        bench.brokenDeviceFound("C0:FF:EE:00:00:51"); // no stored sensor: checked as B810DFU
        AlertDialog unknown = bench.awaitDialog();
        assertEquals("Keep the sensor close to the phone and tap Update to restore it.", message(unknown));
        click(unknown, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(events().contains(21));

        // For the stored sensor's DFU_MAC, 01.00.00 is no newer, so the answer is up to date.
        bench.brokenDeviceFound(DFU_MAC);
        assertEquals("The firmware is up to date.", message(bench.awaitDialog()));

        DataManager.getinstance().setJWT_Token("expired");
        bench.brokenDeviceFound(DFU_MAC);
        assertEquals("Could not check for updates.", message(bench.awaitDialog()));
        assertTrue(events().contains(23));
    }

    @Test
    public void aSensorBackAtItsAddressGetsThePinAgainAndAConfirmedAbortFails() throws Exception {
        bench.service();
        FotaActivity fota = bench.startedUpdate(MAC);
        bench.dfuProgress(MAC, 20);
        bench.dfuLinkLost(MAC);
        // The sensor returns to the same MAC under its normal name, and the update starts again
        // only after the PIN.
        bench.connectSensor(MAC, "Tippy");
        bench.awaitDfuStart(MAC); // after the PIN, which the service writes again

        // A second loss, this time with the abort confirmed, fails at once without waiting out the
        // countdown.
        bench.dfuLinkLost(MAC);
        fota.abortButton.performClick();
        click(bench.awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("The update failed.", result(fota));
        assertTrue(stored().isBroken());
    }

    @Test
    public void theArchiveFolderIsMadeAgainAfterLogoutAndAnEmptyUrlFailsAtOnce() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Logout's cache clearing removes the archive folder; the next update must make it again
        // and write firmware.zip inside.
        new ClearCacheRunnable(settings).run(); // what the logout runs
        assertFalse(new File(bench.app.getCacheDir(), "fota_archive").exists());
        bench.startedUpdate(MAC);
        assertTrue(new File(bench.app.getCacheDir(), "fota_archive/firmware.zip").isFile());

        // The result is read straight after setup with no await, so an empty URL has to fail at
        // once.
        FotaActivity fota = bench.fota(MAC, false, "").get();
        assertEquals("The firmware download failed.", result(fota));
    }

    @Test
    public void leavingTheScreenMidUpdateMarksTheSensorBroken() throws Exception {
        bench.service();
        ActivityController<FotaActivity> fota = bench.fota(MAC, false, bench.firmwareUrl("01.01.00"));
        bench.awaitDfuStart(MAC);
        fota.pause().stop().restart().resume(); // another app came first for a while
        bench.dfuLinkLost(MAC);
        bench.connectSensor(DFU_MAC, "B810DFU");
        bench.awaitDfuStart(DFU_MAC); // the service's reconnection event still reaches the screen
        // Destroying the screen while the update still runs marks the sensor broken and records
        // code 25.
        fota.pause().stop().destroy();
        assertTrue(stored().isBroken());
        assertTrue(events().contains(25));
    }

    @Test
    public void theDfuNotificationOpensTheAppAndCloses() {
        // Tapping the notification starts the splash screen and finishes itself, so it does not
        // stay on the back stack.
        NotificationActivity tapped = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        assertEquals(SplashActivity.class.getName(), shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tapped.isFinishing());
    }
}
