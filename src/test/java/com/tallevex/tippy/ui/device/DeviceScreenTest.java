/*
 * Drives TippyActivity through Robolectric for a device that is already stored or not yet known.
 * Each test resets the signed-in phone with Rig.start, seeds a device with Rig.stored, opens the
 * screen with Rig.open, then clicks, types and answers dialogs through Rig's helpers, which idle
 * the main looper after each step. Results are checked on three sides: the screen's views and
 * result code, the backend's device list for the test user, and the Sugar table together with
 * DataManager's in-memory list. Steps that wait on a backend round trip use Host.await on a
 * condition, because a plain idle would check too early.
 */
package com.tallevex.tippy.ui.device;

import static com.tallevex.tippy.ui.device.Rig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.hbb20.CountryCodePicker;
import com.orm.SugarRecord;
import com.tallevex.tippy.Host;
import com.tallevex.tippy.R;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.Tippy;
import com.tallevex.tippy.ui.TippyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.ui.dialog.PairHelpDialog;

/** A stored device on its screen (edit, delete, firmware check), the pairing help and leaving the screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {
    /**
     * Address of the stored device in every test here; the missing-device case uses a different
     * address that nothing stores.
     */
    private static final String MAC = "C0:FF:EE:00:00:21";
    private static final int DELETE = R.id.activityTippy_deleteTippy_button;
    /**
     * Firmware-update frame whose visibility follows the connection state of the screen's own
     * device only.
     */
    private static final int UPDATE_BOX = R.id.frameLayout_updateContainer;

    @Before
    public void setUp() throws Exception {
        // Gives each test a fresh user and token, so backend.devices(email) holds only the devices
        // this test created.
        Rig.start();
    }

    @Test
    public void storedDeviceOpensFilledAndSaveSendsTheUpdate() throws Exception {
        Tippy tippy = stored("SN000001", MAC);
        // Each list has three slots separated by ';'. The empty slot between ';;' is the second
        // number, left blank, and the countries list ends with its own ';'.
        tippy.setTelephone_numbers("+39 333 1234567;;+44 2079460000");
        tippy.setTelephone_names("Mum;;Dad");
        tippy.setTelephone_countries("IT;US;GB;");
        tippy.setAvatar(Base64.encodeToString(picture(), Base64.DEFAULT));
        tippy.save();
        TippyActivity screen = open(MAC);
        // Trace: "+39 333 1234567" shows as "3331234567" in TEL_1, with the prefix and the inner
        // space removed. The blank middle slot gives "". "+44 2079460000" shows as "2079460000",
        // with its picker set to GB, the third entry of "IT;US;GB;".
        assertEquals(List.of("SN000001", "Seat", "3331234567", "", "2079460000"), texts(screen, SERIAL, NAME, TEL_1, TEL_2, TEL_3));
        // A stored device's serial cannot be edited.
        assertFalse(screen.findViewById(SERIAL).isEnabled());
        assertEquals("GB", ((CountryCodePicker) screen.findViewById(R.id.activityTippy_configurationLayout_telephoneNumberContainer_tel_3_prefix))
                .getSelectedCountryNameCode());
        // The Base64 avatar from picture() is decoded and shown as a bitmap rather than the
        // placeholder.
        assertTrue(((ImageView) screen.findViewById(R.id.activityTippy_configurationLayout_imagePreview)).getDrawable() instanceof BitmapDrawable);

        // Renaming and then trashing the image should make the save send "not_set" as the avatar.
        type(screen, NAME, "Car seat");
        click(screen, R.id.activityTippy_configurationLayout_imagePreviewTrash);
        click(screen, SAVE);
        // The save finishes only after the backend answers, so the test waits for the screen to
        // close instead of idling.
        Host.await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // get(0) is the one device this fresh user owns.
        Map<String, Object> saved = backend.devices(email).get(0);
        assertEquals("Car seat", saved.get("name"));
        assertEquals("not_set", saved.get("avatar"));
        // Numbers are sent back as prefix, one space and digits. "+39 333 1234567" becomes "+39
        // 3331234567", and the blank second slot stays empty between ";;".
        assertEquals("+39 3331234567;;+44 2079460000", saved.get("telephone_numbers"));
        assertEquals("Mum;;Dad", saved.get("telephone_names"));
        assertEquals("IT;US;GB;", saved.get("telephone_countries"));
        // The local Sugar row is renamed as well, not just the backend record.
        assertEquals("Car seat", SugarRecord.findById(Tippy.class, tippy.getId()).getName());
    }

    @Test
    public void deletedDeviceLeavesTheBackendTheStoreTheServiceAndTheList() throws Exception {
        stored("SN000002", MAC);
        // Starts the service, so the test can also check that the delete reaches the service's
        // copy of the list.
        service();
        List<String> listUpdates = new ArrayList<>(); // what makes the main list refresh
        // Registered before the screen opens, so the refresh broadcast sent on delete is counted;
        // exactly one is expected.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listUpdates.add(intent.getAction());
            }
        }, new IntentFilter("ACTION_UPDATE_UI_ON_MODEL_CHANGE"));
        TippyActivity screen = open(MAC);
        click(screen, DELETE);
        // Delete asks for confirmation before doing anything.
        assertEquals(screen.getString(R.string.are_you_sure), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        Host.await(screen::isFinishing);
        // Idles after the finish so the toast and broadcasts posted on the main looper are
        // delivered before the assertions.
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(screen.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.devices(email).isEmpty());
        assertEquals(0, SugarRecord.count(Tippy.class));
        assertTrue(DataManager.getinstance().getTippyDataSet().isEmpty()); // the service forgot it
        assertEquals(1, listUpdates.size());
    }

    @Test
    public void missingOrRefusedDevicesShowTheirMessages() throws Exception {
        // No stored row has this address, so the screen closes at once and shows this toast.
        assertTrue(open("C0:FF:EE:99:99:99").isFinishing());
        assertEquals("Error 183", ShadowToast.getTextOfLatestToast());

        Tippy tippy = stored("SN000003", MAC);
        TippyActivity screen = open(MAC);
        click(screen, DELETE);
        // Cancelling the confirmation must leave the backend device in place.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, backend.devices(email).size());

        // No save() follows, so only the in-memory instance that stored() put into DataManager
        // carries an id the backend does not know.
        tippy.setIdB810("999"); // gone from the backend meanwhile
        click(screen, SAVE);
        Host.await(() -> screen.getString(R.string.tippy_not_found).equals(ShadowToast.getTextOfLatestToast()));
        // Cleared, so the next await cannot pass on the toast left by the failed save.
        ShadowToast.reset();
        click(screen, DELETE);
        press(DialogInterface.BUTTON_POSITIVE);
        Host.await(() -> screen.getString(R.string.tippy_not_found).equals(ShadowToast.getTextOfLatestToast()));
        // A failed delete keeps the screen open and the local row in place.
        assertFalse(screen.isFinishing());
        assertEquals(1, SugarRecord.count(Tippy.class));
    }

    @Test
    public void firmwareUpdateFollowsTheConnectionOfItsOwnDevice() throws Exception {
        stored("SN000005", MAC);
        TippyActivity screen = open(MAC);
        // A connected status for another address must not reveal the update box; the same status
        // for MAC does, and a disconnect hides it again.
        status(screen, "ACTION_START_CONNECTED_SEATED_MODE", "C0:FF:EE:00:00:99");
        assertEquals(View.GONE, screen.findViewById(UPDATE_BOX).getVisibility());
        status(screen, "ACTION_START_CONNECTED_SEATED_MODE", MAC);
        assertEquals(View.VISIBLE, screen.findViewById(UPDATE_BOX).getVisibility());
        status(screen, "ACTION_START_DISCONNECTED_MODE", MAC);
        assertEquals(View.GONE, screen.findViewById(UPDATE_BOX).getVisibility());
    }

    @Test
    public void pairingHelpOpensForANewDeviceAndFromTheHelpButton() {
        // No address means a new device, so the pairing help opens by itself under the tag
        // "dialog" with the activation tutorial title.
        TippyActivity screen = open(null);
        PairHelpDialog help = (PairHelpDialog) screen.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(screen.getString(R.string.activate_tippy_tutorial), helpTitle(help));
        // The tutorial's own button dismisses the help fragment.
        help.requireView().findViewById(R.id.buttonTutorialDialog).performClick();
        idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("dialog"));

        // The help button opens the same dialog as type 2, which has a different title.
        click(screen, R.id.activityTippy_HelpLayout);
        help = (PairHelpDialog) screen.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(help.getDialog().isShowing());
        assertEquals(2, help.type);
        assertNotEquals(screen.getString(R.string.activate_tippy_tutorial), helpTitle(help));
    }

    @Test
    public void toolbarBackCancelsAndSystemBackAsksToPressAgain() {
        TippyActivity screen = open(null);
        // The toolbar's left button cancels at once, with no confirmation.
        click(screen, R.id.widgetToolbar_leftButton);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        // A new screen, because the first one is already finishing. The first system back only
        // warns; the second one closes the screen.
        TippyActivity other = open(null);
        other.onBackPressed();
        assertEquals(other.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(other.isFinishing());
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    /** A connection status as the service broadcasts it for a device. */
    private static void status(TippyActivity screen, String action, String mac) {
        // Uses the same extra key the service puts on its status broadcasts. The idle runs the
        // screen's receiver before the caller asserts.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(action).putExtra("PARAMS_TIPPY_ADDRESS", mac));
        idle();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static String helpTitle(PairHelpDialog help) {
        return ((TextView) help.requireView().findViewById(R.id.titleTutorialDialog)).getText().toString();
    }

    /**
     * Returns the fields' texts in the order of the ids passed.
     */
    private static List<String> texts(TippyActivity screen, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) texts.add(((EditText) screen.findViewById(id)).getText().toString());
        return texts;
    }
}
