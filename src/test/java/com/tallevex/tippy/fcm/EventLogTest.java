/*
 * Checks how logged events reach the backend when the user logs out from the settings screen. Each
 * test signs in through PushMessageTest.signIn and logs events with EventLogger. It then confirms
 * the logout until DataManager reports an upload in progress, and logs one more event while the
 * upload runs. The backend's received events, the stored Event rows and DataManager's event cache
 * are compared, once for an upload the backend accepts and once for one it refuses.
 */
package com.tallevex.tippy.fcm;

import static android.os.Looper.getMainLooper;
import static com.tallevex.tippy.fcm.PushMessageTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.orm.SugarRecord;
import com.tallevex.tippy.Host;
import com.tallevex.tippy.R;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.Event;
import com.tallevex.tippy.ui.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.util.EventLogger;
import backend.BackendServer;
import shared.util.time.TimeUtils;

/** The event log: events stored as the app logs them, uploaded at logout, and the ones logged meanwhile. */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest {

    private static final String EMAIL = "event-user@example.com";
    private BackendServer backend;
    private Context app;

    @Before
    public void start() throws Exception {
        backend = Host.start();
        backend.addUser(EMAIL, "secret123");
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * With a valid token the stored events are sent, and the event logged during the upload is
     * held in the cache until it becomes the only stored row.
     */
    @Test
    public void loggedEventsAreUploadedAtLogoutAndTheOnesLoggedMeanwhileKept() throws Exception {
        signIn(backend.tokenFor(EMAIL));
        long before = TimeUtils.currentTimestamp();
        EventLogger.log(app, Event.STARTUP, "", "", 0L, "", true); // as the service logs its start
        EventLogger.log(app, Event.CONNECTED, "SN000001", "45.1,9.2", 0L, "", true); // and a sensor's connection
        // Counted before logout so that the sublist below holds only what this logout's upload
        // sent.
        int earlier = backend.events().size();

        SettingsActivity settings = logoutUnderWay();
        EventLogger.log(app, Event.BLE_OFF, "", "", 0L, "", true);
        // While the upload runs, the new event goes to DataManager's event cache rather than among
        // the events being sent.
        assertEquals(1, DataManager.getinstance().getCacheEventDataSet().size());
        Host.await(settings::isFinishing);

        List<Map<String, Object>> sent = backend.events().subList(earlier, backend.events().size());
        // The second sent event is the one logged with the serial and location, as the next lines
        // check.
        assertEquals(List.of(7L, 0L, 9L), sent.stream().map(e -> e.get("code")).collect(Collectors.toList()));
        assertEquals(EMAIL, sent.get(1).get("user"));
        assertEquals("SN000001", sent.get(1).get("device_serial_number"));
        assertEquals("45.1,9.2", sent.get(1).get("geolocation"));
        assertTrue((Long) sent.get(0).get("created") >= before);
        assertEquals(List.of(Event.BLE_OFF), codes());
        assertTrue(DataManager.getinstance().getCacheEventDataSet().isEmpty());
    }

    /**
     * A token the backend doesn't know makes the upload fail and keeps every event stored: the
     * earlier one, the logout's LOGOUT event and the cached one, in that order, with the cache
     * emptied and the uploading flag cleared.
     */
    @Test
    public void anUploadTheBackendRefusesKeepsEveryEventForTheNextOne() throws Exception {
        signIn("token-the-backend-does-not-know");
        EventLogger.log(app, Event.STARTUP, "", "", 0L, "", true);
        SettingsActivity settings = logoutUnderWay();
        EventLogger.log(app, Event.BLE_OFF, "", "", 0L, "", true);
        Host.await(settings::isFinishing);

        assertEquals(List.of(Event.STARTUP, Event.LOGOUT, Event.BLE_OFF), codes());
        assertTrue(DataManager.getinstance().getCacheEventDataSet().isEmpty());
        assertFalse(DataManager.getinstance().getIsUploadingEvent());
    }

    /** Settings, log out, continue; returns as soon as the event upload has been sent, before its answer. */
    private static SettingsActivity logoutUnderWay() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.activitySettings_SettingsLayout_logoff).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs main-looper tasks one at a time, at most 100, stopping as soon as the upload starts
        // and before its answer is handled; if it never starts, the assert fails instead of
        // looping on.
        for (int i = 0; i < 100 && !DataManager.getinstance().getIsUploadingEvent(); i++) {
            shadowOf(getMainLooper()).runOneTask();
        }
        assertTrue(DataManager.getinstance().getIsUploadingEvent());
        return settings;
    }

    /**
     * Codes of all stored Event rows, in the order SugarRecord.listAll returns them.
     */
    private static List<Integer> codes() {
        return SugarRecord.listAll(Event.class).stream().map(Event::getCode).collect(Collectors.toList());
    }
}
