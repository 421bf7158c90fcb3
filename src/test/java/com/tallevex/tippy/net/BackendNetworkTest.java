package com.tallevex.tippy.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.orm.SugarRecord;
import com.tallevex.tippy.Host;
import com.tallevex.tippy.MyApplication;
import com.tallevex.tippy.R;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.Tippy;
import com.tallevex.tippy.model.User;
import com.tallevex.tippy.ui.MainActivity;
import com.tallevex.tippy.ui.auth.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.api.VolleyHelper;
import backend.BackendServer;
import shared.util.time.TimeUtils;

/** Sign-in and the sensor list download through the app's network layer, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendNetworkTest {

    private static final String EMAIL = "net-user@example.com";
    private BackendServer backend;

    @Before
    public void start() throws Exception {
        backend = Host.start();
        backend.addUser(EMAIL, "secret123");
    }

    @Test
    public void defaultLoginStoresTheTokenAndTheUser() throws Exception {
        new User().save(); // a previous user's row: only one is kept
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.emailField.setText(EMAIL);
        login.passwordField.setText("secret123");
        login.findViewById(R.id.btn_signin_form).performClick();
        Host.await(login::isFinishing);

        String token = prefs().getString("JWT_TOKEN_STRING_PREFERENCES", null);
        assertEquals(DataManager.getinstance().getJWT_Token(), token);
        assertEquals(200, call("GET", token, null)); // the backend accepts it
        List<User> users = SugarRecord.listAll(User.class);
        assertEquals(1, users.size());
        assertEquals("default", users.get(0).getLogin_type());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tippyDownloadReplacesTheStoredRowsKeepingFirmwareAndBrokenFlag() throws Exception {
        String token = signIn(backend.tokenFor(EMAIL));
        call("POST", token, "{\"serial_number\":\"SN000001\",\"name\":\"Car\"}");
        call("POST", token, "{\"serial_number\":\"SN000002\",\"name\":\"Van\"}");
        Tippy car = stored("SN000001", "Old name");
        car.setCurrentFwVersion("01.00.03");
        car.setBroken(true);
        car.setBrokenMacAddress("AA:BB:CC:00:00:02");
        car.save();
        stored("SN000009", "Removed elsewhere");
        car.setBatteryLevel(80); // read from the sensor, kept in memory only
        DataManager.getinstance().getTippyDataSet().add(car);

        // MainActivity's start downloads the list (TippysFetchThread, TippySyncResponseListener).
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.await(() -> SugarRecord.listAll(Tippy.class).stream().anyMatch(t -> t.getSerial_number().equals("SN000002")));

        List<Tippy> rows = SugarRecord.listAll(Tippy.class);
        assertEquals(2, rows.size());
        Tippy newCar = rows.get(0).getSerial_number().equals("SN000001") ? rows.get(0) : rows.get(1);
        assertEquals("Car", newCar.getName());
        assertEquals(String.valueOf(backend.devices(EMAIL).get(0).get("id")), newCar.getIdB810());
        assertEquals("01.00.03", newCar.getCurrentFwVersion());
        assertTrue(newCar.isBroken());
        assertEquals("AA:BB:CC:00:00:02", newCar.getBrokenMacAddress());
        assertEquals(2, DataManager.getinstance().getTippyDataSet().size());
        assertEquals(80, DataManager.getinstance().getTippyDataSet().get(0).getBatteryLevel());
    }

    @Test
    public void downloadTheBackendRefusesKeepsTheStoredRowsAndTellsTheUser() throws Exception {
        signIn("token-the-backend-does-not-know");
        stored("SN000001", "Car");
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.download_error_tippy_list),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, SugarRecord.count(Tippy.class));
    }

    @Test
    public void backendSettingRewritesOnlyBackendUrls() {
        VolleyHelper.backendUrl = "http://localhost:8080";
        assertEquals("http://localhost:8080/app/api/v2/firmware/update?serial_number=SN000001&fw=01.00.00",
                VolleyHelper.rewrite("https://api.service.example:443/app/api/v2/firmware/update?serial_number=SN000001&fw=01.00.00"));
        String other = "https://maps.example.com/maps?q=45.1,9.2&app=1";
        assertEquals(other, VolleyHelper.rewrite(other));
        VolleyHelper.backendUrl = null;
        String backendUrl = "https://backend.example/app/api/v2/tippys/";
        assertEquals(backendUrl, VolleyHelper.rewrite(backendUrl));
    }

    // ---- set-up ----

    private static SharedPreferences prefs() {
        return MyApplication.getApplicationSharedPreferences();
    }

    /** Signed in with the token; the FCM token is already registered and the privacy check just done. */
    private static String signIn(String token) {
        prefs().edit().putString("JWT_TOKEN_STRING_PREFERENCES", token)
                .putString("FCM_TOKEN_STRING_PREFERENCES", "fcm-registered").putBoolean("IS_FCM_TOKEN_STORED_IN_DB", true)
                .putLong("LAST_PRIVACY_VERSION_CHECK", TimeUtils.currentTimestamp()).commit();
        DataManager.getinstance().setJWT_Token(token);
        return token;
    }

    private static Tippy stored(String serial, String name) {
        Tippy tippy = new Tippy();
        tippy.setSerial_number(serial);
        tippy.setName(name);
        tippy.save();
        return tippy;
    }

    /** Lists (GET) or adds (POST, as the add-sensor screen does) the user's sensors on the backend; answers the status. */
    private int call(String method, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/app/api/v2/tippys/").openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        c.disconnect();
        return status;
    }
}
