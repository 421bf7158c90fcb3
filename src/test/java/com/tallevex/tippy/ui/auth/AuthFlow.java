package com.tallevex.tippy.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallevex.tippy.Host;
import com.tallevex.tippy.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import app.api.VolleyHelper;

/** Small steps the sign-in tests share: typing, tapping, the privacy screen, tokens and direct backend calls. */
final class AuthFlow {

    private AuthFlow() {
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Whether a visible view under root shows the text (a Snackbar, a dialog message). */
    static boolean shows(View root, CharSequence text) {
        if (root.getVisibility() != View.VISIBLE) return false;
        if (root instanceof TextView && text.toString().contentEquals(((TextView) root).getText())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Runs the privacy screen the caller started: waits for the text, ticks every mandatory check, accepts. */
    static Intent acceptPrivacy(Intent started) throws Exception {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, started).setup().get();
        LinearLayout checks = privacy.findViewById(R.id.privacy_activity_checkboxlayout_mandatory);
        Host.await(() -> checks.getChildCount() > 0);
        for (int i = 0; i < checks.getChildCount(); i++) ((CheckBox) checks.getChildAt(i)).setChecked(true);
        privacy.acceptButton.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(privacy).getResultCode());
        return shadowOf(privacy).getResultIntent();
    }

    /** An ID token as Google issues it (header.payload.signature, base64url JSON) naming the e-mail. */
    static String idToken(String email) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(("{\"email\":\"" + email + "\",\"given_name\":\"Ada\"}").getBytes(StandardCharsets.UTF_8))
                + ".c2lnbmF0dXJl";
    }

    /** A social account the backend already knows, as a first Google sign-in leaves it. */
    static void googleAccount(String email) throws Exception {
        call("POST", "/auth", null, "{\"login_type\":\"google\",\"id_token\":\"" + idToken(email)
                + "\",\"privacy_version\":\"1.0\",\"privacy_mandatory_check\":\"1;1\"}");
    }

    /** Calls the backend stand-in directly (set-up and checks the screens don't make); returns the status. */
    static int call(String method, String path, String bearer, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(VolleyHelper.backendUrl + "/app/api/v2" + path).openConnection();
        c.setRequestMethod(method);
        if (bearer != null) c.setRequestProperty("Authorization", "Bearer " + bearer);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            if (in != null) in.readAllBytes();
        }
        return status;
    }
}
