/*
 * Tests the add-device screen, TippyActivity, with the helpers and state that Rig.start() sets up.
 * The tests cover the serial search by AppForegroundService, typed or scanned through the QR
 * scanner, and the configuration of a name and up to three phone numbers. They also cover the
 * avatar from camera or gallery through the crop screen, and the save to the backend with its
 * refusals. Results of other apps (scanner, camera, gallery, contacts, cropper) are fed back with
 * answer() or receiveResult, so only this screen and the crop activity run. foundByHand() skips
 * the search by putting a found device into DataManager before the screen opens.
 */
package com.tallevex.tippy.ui.device;

import static com.tallevex.tippy.ui.device.Rig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.hbb20.CountryCodePicker;
import com.orm.SugarRecord;
import com.tallevex.tippy.Host;
import com.tallevex.tippy.R;
import com.tallevex.tippy.ble.AppForegroundService;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.Tippy;
import com.tallevex.tippy.ui.TippyActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

/** Adding a device: the serial, the search by the service, the configuration, the avatar and the save. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    /**
     * The address the advertised or hand-set device carries; saves must keep it.
     */
    private static final String MAC = "C0:FF:EE:00:00:01";

    @Before
    public void setUp() throws Exception {
        Rig.start();
    }

    @Test
    public void serialTypedOrScannedIsCheckedAndSearchedByTheServiceUntilFoundOrFor20Seconds() throws Exception {
        // The service's serialToConnect and serialSearchActive fields show what the screen asked
        // of it.
        AppForegroundService service = service();
        // Camera permission is denied first so the QR tap below has to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        TippyActivity screen = open(null);
        search(screen, "SN000001");
        assertEquals("SN000001", service.serialToConnect);
        // Twenty seconds of main-looper time let the search run out: the spinner closes, the
        // not-found message shows and the service stops searching.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(screen.mProgressDialog.isShowing());
        assertEquals(screen.getString(R.string.tippy_not_found_instruction), dialogMessage());
        assertFalse(service.serialSearchActive);

        click(screen, R.id.activityTippy_QRCodeLayout);
        // The permission request is answered as granted; a grant result of 0 is
        // PackageManager.PERMISSION_GRANTED.
        ShadowActivity.PermissionsRequest ask = shadowOf(screen).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(1, ask.requestedPermissions, new int[]{0});
        // zxing's scanner answers as Android delivers it: a result for its request code with SCAN_RESULT.
        assertEquals(0xc0de, answer(screen, null, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "SN000002")).requestCode);
        // The scanned serial starts a new search like a typed one.
        Host.await(() -> screen.mProgressDialog.isShowing() && service.serialSearchActive);
        assertEquals("SN000002", service.serialToConnect);
        // Once the sensor is advertised, the search ends: the found message shows, the
        // configuration layout becomes fully opaque, and the serial field is locked.
        advertise(MAC, "SN000002");
        assertFalse(screen.mProgressDialog.isShowing());
        assertEquals(screen.getString(R.string.tippy_found_instruction), dialogMessage());
        assertEquals(1f, screen.findViewById(R.id.activityTippy_configurationLayout).getAlpha(), 0.01f);
        assertFalse(screen.findViewById(SERIAL).isEnabled());
        assertEquals(MAC, DataManager.getinstance().getNewTippy().getMac_address());
        assertEquals("SN000002", DataManager.getinstance().getNewTippy().getSerial_number());
    }

    @Test
    public void searchNeedsTheRequirementsASerialAndAKnownProductAndACancelledSearchStaysQuiet() throws Exception {
        TippyActivity screen = open(null);
        // With Bluetooth off, the search button only shows a toast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(screen, R.id.activityTippy_searchTippy_button);
        assertEquals(screen.getString(R.string.service_not_available), ShadowToast.getTextOfLatestToast());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        click(screen, R.id.activityTippy_searchTippy_button);
        // An empty serial is refused before any search starts.
        assertEquals(screen.getString(R.string.insert_serial_number), ShadowToast.getTextOfLatestToast());
        type(screen, SERIAL, "XX999999");
        click(screen, R.id.activityTippy_searchTippy_button);
        // An unknown product is refused by a dialog, and the spinner is never created.
        Host.await(() -> screen.getString(R.string.serial_not_authorized).equals(dialogMessage()));
        assertNull(screen.mProgressDialog);

        search(screen, "SN000001");
        // Cancelling the search, then letting 21 seconds pass (beyond the 20-second limit), must
        // not bring up the not-found message.
        screen.mProgressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertNotEquals(screen.getString(R.string.tippy_not_found_instruction), dialogMessage());
    }

    @Test
    public void configuredDeviceWithTypedAndPickedNumbersIsSavedStoredAndReturned() throws Exception {
        // The service must exist for advertise to deliver the sensor.
        service();
        TippyActivity screen = open(null);
        search(screen, "SN000003");
        advertise(MAC, "SN000003");
        type(screen, NAME, "Anna");
        type(screen, TEL_1, "3331234567");
        type(screen, NAME_1, "Mum");
        ((CountryCodePicker) screen.findViewById(R.id.activityTippy_configurationLayout_telephoneNumberContainer_tel_1_prefix))
                .setCountryForNameCode("it");
        pickContact(screen, R.id.activityTippy_configurationLayout_telephoneNumberContainer_tel_2_img, "7");
        pickContact(screen, R.id.activityTippy_configurationLayout_telephoneNumberContainer_tel_3_img, "8");
        // The chooser opened by the picked contacts lists its numbers in a RecyclerView.
        RecyclerView numbers = screen.getSupportFragmentManager().findFragmentByTag("TelephoneNumberDialog")
                .requireView().findViewById(R.id.dialog_telephone_recyclerview);
        // Measuring and laying out the list by hand creates its item views, so getChildAt finds
        // them.
        numbers.measure(0, 0);
        numbers.layout(0, 0, 1000, 1000);
        numbers.getChildAt(1).performClick(); // the chooser's second number

        click(screen, SAVE);
        Host.await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Map<String, Object> saved = backend.devices(email).get(0);
        assertEquals("Anna", saved.get("name"));
        assertEquals(MAC, saved.get("mac_address"));
        // Numbers are stored as "+code number" joined by ";", names in the same order, and
        // countries with a trailing ";": "+39 3331234567" with "IT" for the typed one, then the
        // two picked numbers.
        assertEquals("+39 3331234567;+1 3470000001;+1 3480000002", saved.get("telephone_numbers"));
        assertEquals("Mum;Grandma;Dad", saved.get("telephone_names"));
        assertEquals("IT;US;US;", saved.get("telephone_countries"));
        // The local Tippy row keeps the backend's id as a string.
        assertEquals(String.valueOf(saved.get("id")), SugarRecord.listAll(Tippy.class).get(0).getIdB810());
        assertEquals("SN000003", DataManager.getinstance().getTippyDataSet().get(0).getSerial_number());
        // The device being added is cleared after the save.
        assertNull(DataManager.getinstance().getNewTippy());
    }

    @Test
    public void savedNumbersFollowTheRules() throws Exception {
        TippyActivity screen = foundByHand("SN000001");
        // With no number at all, save shows a toast rather than a field error.
        click(screen, SAVE);
        assertEquals(screen.getString(R.string.at_least_one_tel_number), ShadowToast.getTextOfLatestToast());
        type(screen, NAME_1, "Mum");
        // "33" is too short, and an empty number next to a given name is refused too.
        assertRefused(screen, TEL_1, "33", R.string.invalid_tel_number);
        assertRefused(screen, TEL_1, "", R.string.invalid_tel_number);
        type(screen, TEL_1, "3331234567");
        assertRefused(screen, NAME_1, "", R.string.contact_name_empty);
        // A name containing ";", the separator of the saved lists, or an emoji is refused.
        assertRefused(screen, NAME_1, "Mum;Dad", R.string.invalid_contact_name);
        assertRefused(screen, NAME_1, "Mum \uD83D\uDE00", R.string.invalid_contact_name);
        type(screen, NAME_1, "Mum");
        // A picked number in international form is marked at once and refused (the country picker adds the code).
        pickContact(screen, R.id.activityTippy_configurationLayout_telephoneNumberContainer_tel_2_img, "9");
        // The picked number's field carries the error at once, before any save.
        assertEquals(screen.getString(R.string.invalid_tel_number), String.valueOf(((EditText) screen.findViewById(TEL_2)).getError()));
        click(screen, SAVE);
        // The refused save stores nothing.
        assertTrue(backend.devices(email).isEmpty());

        // With the second number removed, only the first slot is filled; with no country picked it
        // takes +1, and the empty slots still leave their ";" separators.
        click(screen, R.id.activityTippy_configurationLayout_telephoneNumberContainer_remove_tel_2);
        click(screen, SAVE);
        Host.await(screen::isFinishing);
        assertEquals("+1 3331234567;;", backend.devices(email).get(0).get("telephone_numbers"));
    }

    @Test
    public void backendRefusalsShowTheirMessages() throws Exception {
        // SN000009 is not an authorized serial, so the first save is refused for that reason.
        TippyActivity screen = foundByHand("SN000009");
        type(screen, TEL_1, "3331234567");
        type(screen, NAME_1, "Mum");
        assertToastAfterSave(screen, R.string.serial_number_not_authorized);
        // After stored() adds SN000001 to this account, saving with the same serial is refused as
        // already added.
        stored("SN000001", "C0:FF:EE:00:00:11");
        DataManager.getinstance().getNewTippy().setSerial_number("SN000001");
        assertToastAfterSave(screen, R.string.tippy_still_added);
        // Three more stored devices make four; a fifth serial is refused by the limit, and the
        // count stays four.
        for (int i = 2; i <= 4; i++) stored("SN00000" + i, "C0:FF:EE:00:00:1" + i);
        DataManager.getinstance().getNewTippy().setSerial_number("SN000005");
        assertToastAfterSave(screen, R.string.max_4_tippy);
        assertFalse(screen.isFinishing());
        assertEquals(4, backend.devices(email).size());
    }

    @Test
    public void avatarFromCameraOrGalleryIsCroppedRoundShownAndSaved() throws Exception {
        TippyActivity screen = foundByHand("SN000004");
        ImageView preview = screen.findViewById(R.id.activityTippy_configurationLayout_imagePreview);
        click(screen, R.id.activityTippy_configurationLayout_takePhoto);
        // The camera app writes its picture where it is asked to (FileProvider root "easyimage" = the cache) and answers OK.
        Uri output = shadowOf(screen).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri's path starts with "/easyimage/"; removing that prefix gives the file's
        // place in the cache, so a path "/easyimage/name.jpg" maps to cacheDir/name.jpg.
        Files.write(new File(screen.getCacheDir(), output.getPath().substring("/easyimage/".length())).toPath(), picture());
        // The camera answers OK with no data, since its picture is already in the file.
        answer(screen, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, null);
        crop(screen);
        // The cropped picture is shown 250 pixels high.
        assertEquals(250, ((BitmapDrawable) preview.getDrawable()).getBitmap().getHeight());
        click(screen, R.id.activityTippy_configurationLayout_imagePreviewTrash);
        // The trash button puts the placeholder back.
        assertEquals(R.drawable.ic_placeholder_new, shadowOf(preview.getDrawable()).getCreatedFromResId());

        File chosen = new File(screen.getCacheDir(), "holiday.png"); // the gallery answers with the chosen picture's Uri
        Files.write(chosen.toPath(), picture());
        click(screen, R.id.activityTippy_configurationLayout_imageFromGallery);
        answer(screen, Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        crop(screen);
        // The gallery picture replaces the placeholder.
        assertNotEquals(R.drawable.ic_placeholder_new, shadowOf(preview.getDrawable()).getCreatedFromResId());
        type(screen, TEL_1, "3331234567");
        type(screen, NAME_1, "Mum");
        click(screen, SAVE);
        Host.await(screen::isFinishing);
        // The saved avatar is Base64 text holding the encoded image.
        byte[] png = Base64.decode((String) backend.devices(email).get(0).get("avatar"), Base64.DEFAULT);
        assertEquals(250, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth()); // 400 x 300 cropped 1:1, scaled
    }

    /** The screen once the service has found the sensor: the found device handed in as the service leaves it. */
    private static TippyActivity foundByHand(String serial) {
        // The found device carries the serial and MAC, which is all these tests need from the
        // search.
        Tippy found = new Tippy();
        found.setSerial_number(serial);
        found.setMac_address(MAC);
        DataManager.getinstance().setNewTippy(found);
        return open(null);
    }

    /** The crop screen, started for result 203, runs; Android hands its result back. */
    private static void crop(TippyActivity screen) {
        // The pending crop request must use code 203; its intent runs CropImageActivity here, and
        // that activity's result code and data are handed back to the screen.
        ShadowActivity.IntentForResult crop = answer(screen, null, 0, null);
        assertEquals(203, crop.requestCode);
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        shadowOf(screen).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // Idling lets the screen handle the crop result before the preview is checked.
        idle();
    }

    /** The contacts app answers with the picked contact's Uri. */
    private static void pickContact(TippyActivity screen, int button, String contactId) {
        click(screen, button);
        // The contact's id at the end of the Uri selects which contact the screen reads.
        answer(screen, Intent.ACTION_PICK, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + contactId)));
    }

    /**
     * Sets the field, tries to save and expects the message as that field's error; String.valueOf
     * turns a missing error into "null", so the assertion fails on it.
     */
    private static void assertRefused(TippyActivity screen, int field, String text, int message) {
        type(screen, field, text);
        click(screen, SAVE);
        assertEquals(screen.getString(message), String.valueOf(((EditText) screen.findViewById(field)).getError()));
    }

    /**
     * Saves and waits until the toast shows the message, since the refusal comes from the backend.
     */
    private static void assertToastAfterSave(TippyActivity screen, int message) throws Exception {
        click(screen, SAVE);
        Host.await(() -> screen.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }
}
