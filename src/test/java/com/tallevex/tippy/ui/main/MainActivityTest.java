/*
 * Exercises MainActivity under Robolectric for a signed-in user. Each test gets a new MainScreen
 * in start, seeds devices on the backend or in the Sugar store, opens the activity, and drives it
 * through list clicks, broadcasts, EventBus posts, dialog buttons and activity results. The first
 * group follows whole uses of the screen: list download, row status, opening a device, tutorial,
 * rating, privacy, push token and SMS alarm. The second group, after the marker comment, pins the
 * branches those uses rely on, such as when the list is downloaded, what a failed download keeps
 * and how restore-mode addresses map to stored devices. Backend round trips are awaited with
 * Host.await, not idled.
 */
package com.tallevex.tippy.ui.main;

import static com.tallevex.tippy.ui.main.MainScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tallevex.tippy.Host;
import com.tallevex.tippy.R;
import com.tallevex.tippy.ble.AppForegroundService;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.Tippy;
import com.tallevex.tippy.ui.MainActivity;
import com.tallevex.tippy.ui.TippyActivity;
import com.tallevex.tippy.ui.auth.PrivacyActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

import app.notice.message.EmptyMessage;
import app.ui.dialog.BrokenDeviceDialog;
import app.ui.dialog.CustomRatingDialog;
import app.ui.dialog.SmsAlarmDialog;
import app.ui.dialog.TutorialDialog;
import shared.util.time.TimeUtils;

/** One test per use of the main screen, run as the user (or the service) would against the backend stand-in; then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainScreen s;
    /**
     * Holds the active NetworkInfo saved by online(false) and restored by online(true). Calling
     * online(true) without an earlier online(false) restores null.
     */
    private NetworkInfo network;

    @Before
    public void start() throws Exception {
        // A new MainScreen for every test, so no state carries over from the previous test.
        s = new MainScreen();
    }

    @Test
    public void deviceListIsDownloadedStoredAndShown() throws Exception {
        // The email hash makes the serials unique per user. Four devices get serials ending 1 to 4
        // and addresses ending :01 to :04.
        String serial = "SNL" + s.email.hashCode();
        for (int i = 1; i <= 4; i++) s.addDevice(serial + i, "AA:00:00:00:00:0" + i, "Seat " + i);
        // The phone's own rows: what the sensor told it stays, a device removed elsewhere goes.
        Tippy own = storeDevice(serial + 1, "Old name", true);
        own.setCurrentFwVersion("01.00.03");
        own.setBrokenMacAddress("AA:00:00:00:00:11");
        own.save();
        // A local row whose serial the backend does not list; the download is expected to remove
        // it.
        storeDevice("SNX" + s.email.hashCode(), "Removed elsewhere", false);
        // Not saved, so only the object in DataManager's list has the level; the check at the end
        // shows the download keeps that object's reading.
        own.setBatteryLevel(80); // read from the sensor, kept in memory only
        DataManager.getinstance().getTippyDataSet().add(own);
        MainActivity a = s.open();
        // Four rows, one per backend device. The row removed elsewhere is gone from both the list
        // and the store.
        assertEquals(4, a.tippyListView.getAdapter().getCount());
        assertEquals("Seat 1", text(row(a, 0), R.id.listTippyItem_txt_name));
        assertEquals(4, Tippy.listAll(Tippy.class).size());
        Tippy first = Tippy.find(Tippy.class, "serialnumber = ?", serial + 1).get(0);
        // The local row takes its idB810 from the backend's id for the same serial.
        assertEquals(String.valueOf(s.backend.devices(s.email).get(0).get("id")), first.getIdB810());
        // The firmware version, broken flag and broken address from the phone's own row survive
        // the merge with the downloaded data.
        assertEquals(List.of("01.00.03", true, "AA:00:00:00:00:11"), List.of(first.getCurrentFwVersion(), first.isBroken(), first.getBrokenMacAddress()));
        assertEquals(80, DataManager.getinstance().getTippyDataSet().get(0).getBatteryLevel());
        assertTrue(s.sent.contains("DATASET_UPDATED"));
        assertEquals(View.GONE, a.noTippyLayout.getVisibility());
        assertEquals("more than three devices: no add button", View.INVISIBLE, a.addTippyButton.getVisibility());
        Intent service;
        do service = shadowOf(a).getNextStartedService(); // libraries start services of their own too
        while (service != null && service.getComponent() == null);
        // The first started service with an explicit component must be the app's foreground
        // service.
        assertEquals(AppForegroundService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void rowsFollowTheServiceBroadcasts() throws Exception {
        s.addDevice("SNQ" + s.email.hashCode(), "AA:00:00:00:01:01", "Front seat");
        s.addDevice("SNR" + s.email.hashCode(), "AA:00:00:00:01:02", "Back seat");
        MainActivity a = s.open();
        // The second device. Its row view is kept in row and checked after every broadcast.
        Tippy t = DataManager.getinstance().getTippyDataSet().get(1);
        View row = row(a, 1); // each broadcast restyles the row of its own device only
        String other = text(row(a, 0), R.id.listTippyItem_txt_connection_status);
        // A status for an address in neither row must leave the first row's text as it was.
        broadcast("ACTION_START_CONNECTED_MODE", "AA:00:00:00:99:99");
        assertEquals(other, text(row, R.id.listTippyItem_txt_connection_status));

        // Connected and seated: the row shows connected and child sitting; the not-seated status
        // that follows clears the child text.
        broadcast("ACTION_START_CONNECTED_SEATED_MODE", t.getMac_address());
        assertEquals(a.getString(R.string.connected), text(row, R.id.listTippyItem_txt_connection_status));
        assertEquals(a.getString(R.string.child_sitting), text(row, R.id.listTippyItem_txt_child_status));

        broadcast("ACTION_START_CONNECTED_NOT_SEAT_MODE", t.getMac_address());
        assertEquals("", text(row, R.id.listTippyItem_txt_child_status));

        // A level of 15 shown after ACTION_BATTERY_READ gives the low-battery icon.
        t.setBatteryLevel(15);
        broadcast("ACTION_BATTERY_READ", t.getMac_address());
        ImageView battery = row.findViewById(R.id.listTippyItem_battery_icon);
        assertEquals(View.VISIBLE, battery.getVisibility());
        assertEquals(R.drawable.ic_battery_low, shadowOf(battery.getDrawable()).getCreatedFromResId());

        // A disconnect hides the battery icon along with the connected text.
        broadcast("ACTION_START_DISCONNECTED_MODE", t.getMac_address());
        assertEquals(a.getString(R.string.disconnected), text(row, R.id.listTippyItem_txt_connection_status));
        assertEquals(View.GONE, battery.getVisibility());

        // The no-dialog alarm marks the child as sitting and animates the row, but opens no
        // SmsAlarmDialog and leaves the other row untouched.
        broadcast("ACTION_START_ALARM_MODE_NO_DIALOG", t.getMac_address());
        assertEquals(a.getString(R.string.child_sitting), text(row, R.id.listTippyItem_txt_child_status));
        assertFalse("the row shakes", shadowOf((View) row.findViewById(R.id.listTippyItem_main)).getAnimations().isEmpty());
        assertNull(fragment(a, SmsAlarmDialog.class));
        assertEquals(other, text(row(a, 0), R.id.listTippyItem_txt_connection_status));
    }

    @Test
    public void tappingRowsOpensTheDeviceScreenOrTheBrokenDeviceDialog() throws Exception {
        s.addDevice("SNT" + s.email.hashCode(), "AA:00:00:00:02:01", "Good");
        s.addDevice("00T" + s.email.hashCode(), "AA:00:00:00:02:02", "Broken");
        // The broken flag set on the local row outlives the download, so tapping this row takes
        // the broken-device path.
        storeDevice("00T" + s.email.hashCode(), "Broken", true); // the phone's broken flag survives the download
        MainActivity a = s.open();

        // A healthy row opens TippyActivity with that row's address as the extra.
        a.tippyListView.performItemClick(row(a, 0), 0, 0);
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(TippyActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("AA:00:00:00:02:01", details.getStringExtra("extra.mac_address"));

        a.tippyListView.performItemClick(row(a, 1), 1, 1);
        idle();
        BrokenDeviceDialog dialog = fragment(a, BrokenDeviceDialog.class);
        // The broken-device dialog shows this instruction string for the tapped device.
        assertEquals(a.getString(R.string.broken_device_dialog_instruction_list_103),
                text(dialog.requireView(), R.id.broken_device_info_dialog_instruction));
        // The manage button opens the device screen for the broken device's address and closes the
        // dialog.
        dialog.requireView().findViewById(R.id.broken_device_info_dialog_manage_button).performClick();
        idle();
        assertEquals("AA:00:00:00:02:02", shadowOf(a).getNextStartedActivity().getStringExtra("extra.mac_address"));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void tutorialShowsOnceOnTheFirstAccess() throws Exception {
        // With the first-access flag set, opening the screen shows the tutorial.
        prefs().edit().putBoolean("IS_USER_FIRST_ACCESS", true).commit();
        TutorialDialog tutorial = fragment(s.open(), TutorialDialog.class);
        // Five clicks on next; the one on the last page closes the tutorial.
        for (int page = 0; page < 5; page++) {
            tutorial.requireView().findViewById(R.id.fragmentHelp_text).performClick();
            idle();
        }
        assertFalse("next on the last page closes it", tutorial.isAdded());
        // Nothing is reset between the two opens, yet the second open shows no tutorial.
        assertNull(fragment(s.open(), TutorialDialog.class));
    }

    @Test
    public void lowRatingLeadsToFeedbackThatIsNeitherEmptyNorSentOfflineAndReachesTheBackend() throws Exception {
        MainActivity a = s.open();
        // A low rating leads to the custom dialog, which has a feedback field.
        rate(2f);
        CustomRatingDialog custom = (CustomRatingDialog) a.getSupportFragmentManager().findFragmentByTag(CustomRatingDialog.TAG);
        View send = custom.requireView().findViewById(R.id.custom_rating_dialog_action_tv_positive);
        EditText field = custom.requireView().findViewById(R.id.custom_rating_dialog_title_edit);
        // Sending with an empty field marks it as required and sends nothing.
        send.performClick();
        assertEquals(a.getString(R.string.required), String.valueOf(field.getError()));
        // Offline, the send shows a network error, keeps the dialog open and reaches no backend.
        online(false);
        field.setText("The alarm was too quiet");
        send.performClick();
        idle();
        assertEquals(a.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertTrue("still open to retry", custom.isAdded());
        assertTrue(s.backend.feedback().isEmpty());
        // Puts back the NetworkInfo saved by online(false), so the same send can now succeed.
        online(true);
        send.performClick();
        Host.await(() -> s.backend.feedback().stream().anyMatch(f -> s.email.equals(f.get("user"))
                && "The alarm was too quiet".equals(f.get("feedback"))));
        // Idles so the dismissal posted after the backend's answer runs before the check.
        idle();
        assertFalse(custom.isAdded());
    }

    @Test
    public void privacyNotAcceptedOpensThePrivacyScreenAndSendsTheChoices() throws Exception {
        // Stores 0.9 as the user's accepted version, so the check at open finds the current
        // version not accepted and shows a prompt.
        assertEquals(200, s.call("PUT", "users/", "{\"privacy_version\":\"0.9\",\"privacy_mandatory_check\":\"1;1\"}"));
        MainActivity a = s.open();
        // The prompt appears only after the privacy check returns from the backend.
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent privacy = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());

        // Hands back the current version and the choices, as the privacy screen would on accept;
        // the app must send them to the backend.
        shadowOf(a).receiveResult(privacy, Activity.RESULT_OK, new Intent().putExtra("PRIVACY_VERSION", s.backend.privacyVersion())
                .putExtra("PRIVACY_MANDATORY_CHECK", "1;1").putExtra("PRIVACY_OPTIONAL_CHECK", "0"));
        Host.await(() -> s.backend.privacyVersion().equals(s.backend.user(s.email).get("privacy_version")));
        // The time of the check is recorded once the check is done.
        Host.await(() -> prefs().getLong("LAST_PRIVACY_VERSION_CHECK", 0) > 0);
    }

    @Test
    public void fcmTokenIsFetchedAndRegisteredWhenNoneIsStored() throws Exception {
        // An empty stored token counts as none, so opening the screen fetches a token and
        // registers it.
        prefs().edit().putString("FCM_TOKEN_STRING_PREFERENCES", "").commit();
        String token = "fcm-" + s.email.hashCode();
        // Makes Host deliver this token to the app's fetch.
        Host.handInFcmToken(token);
        s.open();
        // The backend must hold a session linking this token to the user, with "android" as the OS
        // type.
        Host.await(() -> s.backend.sessions().stream().anyMatch(m -> token.equals(m.get("fcm_token"))
                && s.email.equals(m.get("user")) && "android".equals(m.get("os_type"))));
        assertEquals(token, prefs().getString("FCM_TOKEN_STRING_PREFERENCES", ""));
        Host.await(() -> prefs().getBoolean("IS_FCM_TOKEN_STORED_IN_DB", false));
    }

    @Test
    public void smsAlarmDialogCountsDownShowsTheSmsStatusAndStopsTheAlarm() throws Exception {
        s.addDevice("SNS" + s.email.hashCode(), "AA:00:00:00:03:01", "Child");
        MainActivity a = s.open();
        // An alarm raised with argument 0, against 60 in the older-alarm test, opens the dialog in
        // its countdown state.
        Tippy t = raiseAlarm(0);
        SmsAlarmDialog alarm = fragment(a, SmsAlarmDialog.class);
        assertEquals(a.getString(R.string.ready_to_send_sms), text(alarm.requireView(), R.id.alarmDialog_content_info_fragment));

        // Moving the main-looper clock 40 s ahead ends the countdown, and the text switches to
        // sending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(a.getString(R.string.sending_sms), text(alarm.requireView(), R.id.alarmDialog_content_info_fragment));

        // The status text from the service's broadcast is shown exactly as received.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("com.tallevex.tippy.ble.SMS_STATUS")
                .putExtra("com.tallevex.tippy.ble.SMS_STATUS", "SMS sent to 2 numbers"));
        idle();
        assertEquals("SMS sent to 2 numbers", text(alarm.requireView(), R.id.alarmDialog_content_info_fragment));
        assertTrue(s.sent.contains("SHOW_STOP_SOUND_NOTIFICATION"));
        // Stopping sends STOP_ALARM_RINGTONE, clears the device's alarmed flag and closes the
        // dialog.
        alarm.requireView().findViewById(R.id.alarmDialog_stopProgressBtn).performClick();
        idle();
        assertTrue(s.sent.contains("STOP_ALARM_RINGTONE"));
        assertFalse(t.isAllarmed());
        assertFalse(alarm.isAdded());
    }

    // ---- the rules, branches and error paths those uses rest on ----

    private void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The NetworkInfo is saved only when going offline; setting null then looks like no
        // network at all.
        if (!on) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }

    private static String firstName(MainActivity a) {
        return text(row(a, 0), R.id.listTippyItem_txt_name);
    }

    /**
     * Four opens, checked in order. Offline, downloaded 30 s ago, or any device alarmed: each
     * keeps the stored list. Only the last open, with nothing blocking, downloads.
     */
    @Test
    public void theListIsDownloadedOnlyWhenDueOtherwiseTheStoredOneShows() throws Exception {
        s.addDevice("SND" + s.email.hashCode(), "AA:00:00:00:10:01", "Cloud");
        storeDevice("SNX" + s.email.hashCode(), "Stored", false);

        online(false);
        assertEquals("offline", "Stored", firstName(s.open()));
        online(true);
        // Thirty seconds ago is not due. The time is then reset to 0, which is due.
        prefs().edit().putLong("SP_LAST_DATA_DOWNLOAD_EPOCH", TimeUtils.currentTimestamp() - 30).commit();
        assertEquals("downloaded 30 s ago", "Stored", firstName(s.open()));
        prefs().edit().putLong("SP_LAST_DATA_DOWNLOAD_EPOCH", 0).commit();
        // get(0) is the stored row, which the earlier opens loaded into DataManager.
        DataManager.getinstance().getTippyDataSet().get(0).setAllarmed(true);
        assertEquals("a device alarmed", "Stored", firstName(s.open()));
        DataManager.getinstance().getTippyDataSet().get(0).setAllarmed(false);

        assertEquals("due", "Cloud", firstName(s.open()));
        // After the download, the store holds only the backend's device; the earlier stored row is
        // gone.
        assertEquals(1, Tippy.listAll(Tippy.class).size());
        assertEquals("Cloud", Tippy.listAll(Tippy.class).get(0).getName());
    }

    @Test
    public void anEmptyListShowsTheAddPictureAndAFailedDownloadSaysSo() throws Exception {
        MainActivity a = s.open();
        // With no devices the empty layout shows, and its picture opens TippyActivity for a
        // result.
        assertEquals(View.VISIBLE, a.noTippyLayout.getVisibility());
        a.addTippyImage.performClick();
        assertEquals(TippyActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());

        prefs().edit().putLong("SP_LAST_DATA_DOWNLOAD_EPOCH", 0).commit();
        storeDevice("SNK" + s.email.hashCode(), "Kept", false);
        // An invalid token makes the download fail: a toast is shown and the stored row is kept.
        DataManager.getinstance().setJWT_Token("expired-token");
        a = s.open();
        assertEquals(a.getString(R.string.download_error_tippy_list), ShadowToast.getTextOfLatestToast());
        assertEquals("the stored rows stay", 1, Tippy.count(Tippy.class));
    }

    @Test
    public void highRatingOffersTheStorePage() throws Exception {
        MainActivity a = s.open();
        rate(5f);
        CustomRatingDialog custom = (CustomRatingDialog) a.getSupportFragmentManager().findFragmentByTag(CustomRatingDialog.TAG);
        // The description of a high rating is formatted with the number of stars, here 5.
        assertEquals(a.getString(R.string.rate_positive_description, 5), text(custom.requireView(), R.id.custom_rating_dialog_description));
        custom.requireView().findViewById(R.id.custom_rating_dialog_action_tv_positive).performClick();
        idle();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page opened is built from the app's own package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + a.getPackageName(), store.getDataString());
        assertFalse(custom.isAdded());
    }

    @Test
    public void privacyIsCheckedOnlyWhenDueAndOnlyARefusalOpensThePrompt() throws Exception {
        // 18001 s ago, five hours and one second, makes a check due. The await then sees the check
        // time renewed within the last minute.
        prefs().edit().putLong("LAST_PRIVACY_VERSION_CHECK", TimeUtils.currentTimestamp() - 18001).commit();
        s.open();
        Host.await(() -> prefs().getLong("LAST_PRIVACY_VERSION_CHECK", 0) > TimeUtils.currentTimestamp() - 60);
        assertNull("accepted: no prompt", ShadowAlertDialog.getLatestAlertDialog());

        // The accepted version is now refused, but the check ran a moment ago, so this open must
        // not check or prompt.
        assertEquals(200, s.call("PUT", "users/", "{\"privacy_version\":\"0.9\",\"privacy_mandatory_check\":\"1;1\"}"));
        s.open();
        long settled = System.currentTimeMillis() + 500; // time enough for a check the backend would refuse
        Host.await(() -> System.currentTimeMillis() > settled);
        assertNull("checked a moment ago: not again", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void smsAlarmDialogCancelsTheSmsAndClosesOnStopOrReconnection() throws Exception {
        s.addDevice("SNM" + s.email.hashCode(), "AA:00:00:00:13:01", "Child");
        MainActivity a = s.open();
        Tippy t = raiseAlarm(0);
        // Stop in the dialog sends STOP_ALARM_SMS and closes the dialog.
        fragment(a, SmsAlarmDialog.class).requireView().findViewById(R.id.alarmDialog_stopProgressBtn).performClick();
        idle();
        assertTrue(s.sent.contains("STOP_ALARM_SMS"));
        assertNull(fragment(a, SmsAlarmDialog.class));

        raiseAlarm(0);
        // The service's own stop broadcast, which carries no address, closes the dialog as well.
        broadcast("com.tallevex.tippy.ble.STOP_ALARM_SMS", null);
        assertNull("the service stopped the SMS", fragment(a, SmsAlarmDialog.class));

        raiseAlarm(0);
        // A connected status for the alarmed device also closes the dialog.
        broadcast("ACTION_START_CONNECTED_MODE", t.getMac_address());
        assertNull("the seat is back", fragment(a, SmsAlarmDialog.class));
    }

    @Test
    public void anAlarmOlderThan40sShowsTheSmsStatusAndReopensOnResume() throws Exception {
        s.addDevice("SNO" + s.email.hashCode(), "AA:00:00:00:14:01", "Child");
        MainActivity a = s.open();
        // Set before the alarm, so the older alarm's dialog shows this status instead of the
        // countdown, with the stop button visible.
        DataManager.getinstance().setSmsRequestStatus("SMS sent");
        raiseAlarm(60);
        SmsAlarmDialog alarm = fragment(a, SmsAlarmDialog.class);
        assertEquals("SMS sent", text(alarm.requireView(), R.id.alarmDialog_content_info_fragment));
        assertEquals(View.VISIBLE, alarm.requireView().findViewById(R.id.alarmDialog_stopProgressBtn).getVisibility());

        // Dismissed by hand, then the activity is paused and resumed: a device still in alarm
        // brings the dialog back.
        alarm.dismiss();
        idle();
        s.controller.pause().resume();
        idle();
        assertNotNull("still in alarm mode: shown again", fragment(a, SmsAlarmDialog.class));
    }

    @Test
    public void aRedrawnRowShowsItsDeviceAsItIsNow() throws Exception {
        s.addDevice("SNU" + s.email.hashCode(), "AA:00:00:00:03:01", "Redrawn");
        MainActivity a = s.open();
        Tippy t = DataManager.getinstance().getTippyDataSet().get(0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 x 8 PNG encoded in Base64, so the first redraw has a real avatar to decode.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        t.setAvatar(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
        // Status 1 shows child sitting; the later -1 shows disconnected with no child text.
        t.setStatus(1);
        EventBus.getDefault().post(new EmptyMessage()); // the list is drawn again over the same row views
        idle();
        assertEquals(a.getString(R.string.child_sitting), text(row(a, 0), R.id.listTippyItem_txt_child_status));

        // The second redraw reuses the same row views, so the disconnected colour and the default
        // avatar must replace what the first pass set.
        t.setAvatar("not_set");
        t.setStatus(-1);
        EventBus.getDefault().post(new EmptyMessage());
        idle();
        View row = row(a, 0);
        assertEquals(a.getString(R.string.disconnected), text(row, R.id.listTippyItem_txt_connection_status));
        assertEquals("", text(row, R.id.listTippyItem_txt_child_status));
        assertEquals(a.getColor(R.color.tippy_disconnected), ((ColorDrawable) row.findViewById(R.id.listTippyItem_main).getBackground()).getColor());
        assertEquals(R.drawable.ic_child, shadowOf(((ImageView) row.findViewById(R.id.listTippyItem_avatar)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void restoreModeAddressesMapBackAcrossTheLastOctetOrNotAtAll() throws Exception {
        // A broken address maps to the stored device whose last octet is one lower, wrapping at
        // zero. :15:00 maps to :15:FF, the "Wraps" serial, and :15:FF maps to :15:FE, the "Below"
        // serial.
        String serial = "SNW" + s.email.hashCode(), below = "SNV" + s.email.hashCode();
        s.addDevice(serial, "AA:00:00:00:15:FF", "Wraps");
        s.addDevice(below, "AA:00:00:00:15:FE", "Below");
        MainActivity a = s.open();
        broadcast("ACTION_BROKEN_DEVICE_FOUND", "AA:00:00:00:15:00");
        assertEquals(a.getString(R.string.restore_device_instruction, serial), restoreMessage());
        ShadowDialog.getLatestDialog().dismiss();
        broadcast("ACTION_BROKEN_DEVICE_FOUND", "AA:00:00:00:15:FF");
        assertEquals(a.getString(R.string.restore_device_instruction, below), restoreMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // No stored device ends one below :77:11, so the dialog gives the unknown-device
        // instruction.
        broadcast("ACTION_BROKEN_DEVICE_FOUND", "AA:00:00:00:77:11");
        assertEquals(a.getString(R.string.restore_device_instruction_unknown), restoreMessage());
    }
}
