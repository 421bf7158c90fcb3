/*
 * Drives each firmware-update job end to end under Robolectric through a shared FotaBench. The
 * jobs are an offer on the device screen that leads to a DFU start after the PIN, progress with
 * its three endings, a lost sensor awaited until it reappears, a failed download or write, and a
 * restore offered from the main screen. A new bench is built in start before each test. Within a
 * test the steps run in order, because each assertion reads what the step before left on the
 * screen, in storage or in the recorded event codes.
 */
package com.tallevex.tippy.fota;

import static com.tallevex.tippy.fota.FotaBench.*;
import static no.nordicsemi.android.dfu.DfuBaseService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.content.*;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.tallevex.tippy.*;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.ui.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.List;

import fota.FotaManager;

/** One test per firmware-update job, each from where a user (or Android) starts it. */
@RunWith(RobolectricTestRunner.class)
public class FotaJobsTest {

    /**
     * Replaced before every test; helpers such as message, click, result, events and stored come
     * from the static import of FotaBench.
     */
    private FotaBench bench;

    @Before
    public void start() throws Exception {
        bench = new FotaBench();
    }

    @Test
    public void updateFromTheDeviceScreenStartsDfuWithTheZipOnceThePinIsWritten() throws Exception {
        // The sensor runs 01.03.00, so offering 01.04.00 for its serial makes the check find a
        // newer version.
        bench.backend.putFirmware(SERIAL, "01.04.00");
        // The device screen learns its sensor from the MAC extra, and setup() brings it to the
        // resumed state before the sensor connects.
        TippyActivity screen = Robolectric.buildActivity(TippyActivity.class,
                new Intent(bench.app, TippyActivity.class).putExtra("extra.mac_address", MAC)).setup().get();
        bench.connectSensor(MAC, "Tippy"); // the service's connected broadcast shows the update button
        screen.findViewById(R.id.button_checkUpdate).performClick();
        AlertDialog offer = bench.awaitDialog();
        assertEquals("Firmware version 01.04.00 is available.", message(offer));
        click(offer, DialogInterface.BUTTON_POSITIVE);

        // Robolectric records started activities without launching them, so the update screen is
        // built by hand from the intent the offer produced.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("is_pin_required", false)); // firmware 01.03.00 needs the PIN
        Robolectric.buildActivity(FotaActivity.class, started).setup();
        bench.awaitDfuStart(MAC); // once the service has written the PIN
        // containsAll ignores order and any other recorded codes; it only needs both 20 and 22 to
        // be present.
        assertTrue(events().containsAll(List.of(20, 22)));
    }

    @Test
    public void progressMovesTheBarAndEachEndingShowsItsResult() throws Exception {
        // The service is set up before any update starts, as in every test here that reports
        // progress or a lost link.
        bench.service();
        FotaActivity fota = bench.startedUpdate(MAC);
        // A numeric progress makes the bar determinate and sets it to that value, so 40 reads back
        // as 40.
        bench.dfuProgress(MAC, 40);
        assertFalse(fota.progressBar.isIndeterminate());
        assertEquals(40, fota.progressBar.getProgress());
        bench.dfuProgress(MAC, 100);
        // The completion value is sent after 100%, in the order the DFU library reports them, and
        // the result is read only after both.
        bench.dfuProgress(MAC, PROGRESS_COMPLETED);
        assertEquals("Update complete.", result(fota));
        assertFalse(stored().isBroken());
        assertTrue(events().contains(24));
        // Close must open the main screen with exactly NEW_TASK and CLEAR_TASK, so the update
        // screen is not left under it.
        fota.closeButton.performClick();
        Intent main = shadowOf(fota).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());

        // A second update on the same MAC with the same bench; only its ending differs from the
        // one above.
        fota = bench.startedUpdate(MAC);
        bench.dfuProgress(MAC, PROGRESS_ABORTED); // the library reports a disconnect, then the abort
        assertEquals("The update failed.", result(fota));
        assertTrue(stored().isBroken());
        // A count of exactly one catches a second code 25 from a countdown that went on running
        // after the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3)); // the result ended the countdown
        assertEquals(1, events().stream().filter(code -> code == 25).count());

        fota = bench.startedUpdate(MAC);
        BluetoothAdapter.getDefaultAdapter().disable(); // Android then tells the service's receiver
        // The STATE_OFF broadcast that Android would send for the disabled adapter is sent here by
        // hand, and idle() lets it be handled before the result is read.
        bench.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals("The update failed.", result(fota));
    }

    @Test
    public void aLostSensorIsAwaitedAndTheUpdateResumesWhereTheServiceFindsIt() throws Exception {
        bench.service();
        FotaActivity fota = bench.startedUpdate(MAC);
        bench.dfuProgress(MAC, 30);
        // A loss at 30% shows the reconnection view, and its countdown starts at two minutes.
        bench.dfuLinkLost(MAC);
        assertEquals(View.VISIBLE, fota.reconnectionContainer.getVisibility());
        assertEquals("2 min, 0 sec", fota.connectionTimerText.getText().toString());
        // Abort asks first; the negative button declines, so the update keeps waiting for the
        // sensor.
        fota.abortButton.performClick();
        AlertDialog confirm = bench.awaitDialog();
        assertEquals("Stop the firmware update?", message(confirm));
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        // While waiting, an aborted report keeps the reconnection view, whereas the same report in
        // the test above ends in failure.
        bench.dfuProgress(MAC, PROGRESS_ABORTED); // the DFU service's answer to the abort the wait made
        assertEquals(View.VISIBLE, fota.reconnectionContainer.getVisibility());

        // DFU_MAC differs from MAC, and the update must follow it and store it as the sensor's
        // broken address.
        bench.connectSensor(DFU_MAC, "B810DFU"); // the sensor comes back in its bootloader, under the next address
        bench.awaitDfuStart(DFU_MAC);
        assertEquals(View.VISIBLE, fota.updateContainer.getVisibility());
        assertEquals(DFU_MAC, stored().getBrokenMacAddress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3)); // the stopped countdown does not end the update
        assertEquals(View.VISIBLE, fota.updateContainer.getVisibility());

        // A second loss, at the new address, with no return: after two minutes the countdown fails
        // the update and marks the sensor broken.
        bench.dfuLinkLost(DFU_MAC);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("The update failed.", result(fota));
        assertTrue(stored().isBroken());
    }

    @Test
    public void aFailedDownloadOrWriteShowsTheDownloadFailure() throws Exception {
        // The sensor is stored as broken before the screen opens, and a failed download must leave
        // it broken.
        DataManager.getinstance().setDeviceBrokenStatus(SERIAL, true); // a restore's download
        ActivityController<FotaActivity> first = bench.fota(MAC, false, bench.firmwareUrl("09.09.09")); // the backend has no such file
        FotaActivity fota = first.get();
        Host.await(() -> fota.updateCompleteContainer.getVisibility() == View.VISIBLE);
        first.pause().stop().restart().resume(); // back to the screen after the result: nothing starts again
        assertEquals("The firmware download failed.", result(fota));
        assertTrue(events().contains(23) && !events().contains(24));
        assertTrue(stored().isBroken());

        // The folder is removed first so that createNewFile can claim its name as a plain file.
        FotaManager.instance.archive.deleteRecursive(bench.app.getCacheDir().getPath(), "fota_archive");
        assertTrue(new File(bench.app.getCacheDir(), "fota_archive").createNewFile()); // a file in the folder's place: no zip can be written
        FotaActivity second = bench.fota(MAC, false, bench.firmwareUrl("01.01.00")).get();
        Host.await(() -> second.updateCompleteContainer.getVisibility() == View.VISIBLE);
        assertEquals("The firmware download failed.", result(second));
        // Two code-23 events, one for each failed attempt in this test, and no DFU start for
        // either.
        assertEquals(2, events().stream().filter(code -> code == 23).count());
        assertTrue(bench.dfuIntents().isEmpty());
    }

    @Test
    public void aBrokenSensorIsRestoredFromTheMainScreenWithoutPin() throws Exception {
        bench.backend.putFirmware(SERIAL, "01.04.00");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Only the main screen is open, so the restore offer comes from the broken-device path
        // alone.
        bench.brokenDeviceFound(DFU_MAC); // the service connected to a sensor stuck in its bootloader
        AlertDialog restore = bench.awaitDialog();
        assertEquals("Keep sensor SN000001 close to the phone and tap Update to restore it.", message(restore));
        click(restore, DialogInterface.BUTTON_POSITIVE);

        Intent started = shadowOf(main.get()).getNextStartedActivity();
        // A restore goes to the bootloader name without a PIN; the default of true in
        // getBooleanExtra makes a missing extra fail as well.
        assertEquals("B810DFU", started.getStringExtra("device_name"));
        assertFalse(started.getBooleanExtra("is_pin_required", true));
        Robolectric.buildActivity(FotaActivity.class, started).setup();
        bench.awaitDfuStart(DFU_MAC);
        assertTrue(events().containsAll(List.of(20, 22)));
    }
}
