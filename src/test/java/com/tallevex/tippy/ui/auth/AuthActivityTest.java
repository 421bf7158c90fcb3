package com.tallevex.tippy.ui.auth;

import static com.tallevex.tippy.ui.auth.AuthFlow.acceptPrivacy;
import static com.tallevex.tippy.ui.auth.AuthFlow.click;
import static com.tallevex.tippy.ui.auth.AuthFlow.googleAccount;
import static com.tallevex.tippy.ui.auth.AuthFlow.idToken;
import static com.tallevex.tippy.ui.auth.AuthFlow.text;
import static com.tallevex.tippy.ui.auth.AuthFlow.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.tallevex.tippy.Host;
import com.tallevex.tippy.R;
import com.tallevex.tippy.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/** The sign-in screen's Google and Facebook sign-in, with what Google's and Facebook's screens and servers hand back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AuthActivityTest.GraphServer.class)
public class AuthActivityTest {

    /** Facebook's Graph servers can't be had: the SDK's requests are kept here, and the test answers as they would. */
    @Implements(GraphRequest.class)
    public static class GraphServer {
        static final List<GraphRequest> asked = new ArrayList<>();
        @RealObject
        GraphRequest request;

        @Implementation
        protected GraphRequestAsyncTask executeAsync() {
            asked.add(request);
            return null;
        }
    }

    private BackendServer backend;
    private ActivityController<AuthActivity> controller;
    private AuthActivity auth;

    @Before
    public void start() throws Exception {
        backend = Host.start();
        GraphServer.asked.clear();
        LoginManager.getInstance().logOut();
        controller = Robolectric.buildActivity(AuthActivity.class).setup();
        auth = controller.get();
    }

    /** What Google's sign-in screen hands back: the account (e-mail, ID token) as GoogleSignIn reads it from the result. */
    private static Intent googleResult(String email, String token) throws Exception {
        JSONObject account = new JSONObject().put("id", "1" + Math.abs(String.valueOf(email).hashCode())).put("email", email)
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("grantedScopes", new JSONArray().put("email").put("profile")).put("obfuscatedIdentifier", "o" + email);
        if (token != null) account.put("tokenId", token);
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(account.toString()));
    }

    private void signInWithGoogle(int resultCode, Intent result) {
        click(auth, R.id.google_sign_in_button);
        shadowOf(auth).receiveResult(startedFor(0), resultCode, result);
    }

    /** What the screen started for the request code, if anything (draining those started for a result so far). */
    private Intent startedFor(int requestCode) {
        Intent found = null;
        for (ShadowActivity.IntentForResult i; (i = shadowOf(auth).getNextStartedActivityForResult()) != null; ) {
            if (i.requestCode == requestCode) found = i.intent;
        }
        return found;
    }

    private Intent awaitPrivacy() throws Exception {
        Host.await(() -> shadowOf(auth).peekNextStartedActivityForResult() != null);
        Intent privacy = startedFor(810);
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        return privacy;
    }

    /** Whether the main screen was started (draining those started so far). */
    private boolean mainScreenStarted() {
        boolean main = false;
        for (Intent i; (i = shadowOf(auth).getNextStartedActivity()) != null; ) {
            main |= i.getComponent() != null && MainActivity.class.getName().equals(i.getComponent().getClassName());
        }
        return main;
    }

    private void assertSignedIn(String email, String loginType) throws Exception {
        Host.await(auth::isFinishing);
        assertTrue(mainScreenStarted());
        Map<String, Object> user = backend.user(email);
        assertEquals(loginType, user.get("login_type"));
        assertEquals(backend.privacyVersion(), user.get("privacy_version"));
    }

    @Test
    public void googleSignInOfANewAccountGoesThroughThePrivacyScreenToTheMainScreen() throws Exception {
        signInWithGoogle(Activity.RESULT_OK, googleResult("lia@example.com", idToken("lia@example.com")));
        Intent privacy = awaitPrivacy();
        auth = controller.recreate().get(); // the phone turned while the privacy screen is open
        shadowOf(auth).receiveResult(privacy, Activity.RESULT_OK, acceptPrivacy(privacy));
        assertSignedIn("lia@example.com", "google");
    }

    @Test
    public void googleSignInFailuresStayHereAndAKnownAccountSkipsThePrivacyScreen() throws Exception {
        googleAccount("max@example.com");
        // Failed at Google, or an account without e-mail: nothing is asked of the backend.
        signInWithGoogle(Activity.RESULT_OK, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        signInWithGoogle(Activity.RESULT_OK, googleResult(null, idToken("max@example.com")));
        assertEquals(text(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        // An ID token the backend refuses.
        signInWithGoogle(Activity.RESULT_OK, googleResult("max@example.com", "not-a-token"));
        Host.await(() -> "Error".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(visible(auth, R.id.auth_activity_loading_layout));
        // A new account that declines the privacy screen (its Google sign-in is signed out).
        signInWithGoogle(Activity.RESULT_OK, googleResult("noa@example.com", idToken("noa@example.com")));
        shadowOf(auth).receiveResult(awaitPrivacy(), Activity.RESULT_CANCELED, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(visible(auth, R.id.auth_activity_loading_layout));
        assertNull(backend.user("noa@example.com"));
        assertFalse(mainScreenStarted());

        signInWithGoogle(Activity.RESULT_OK, googleResult("max@example.com", idToken("max@example.com")));
        assertSignedIn("max@example.com", "google");
        assertNull(startedFor(810));
    }

    /** Taps the Facebook button and hands back what Facebook's login screen returns for the request it was given. */
    private void signInWithFacebook(String token, boolean success) {
        click(auth, R.id.facebook_login_button);
        Intent facebook = startedFor(64206); // Facebook's login request code
        Parcelable request = facebook.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The result comes as a Parcel from Facebook's activity: class, code, token, error message and code, request, maps.
        Parcel parcel = Parcel.obtain();
        parcel.writeString("com.facebook.login.LoginClient$Result");
        parcel.writeString(success ? "SUCCESS" : "CANCEL");
        parcel.writeParcelable(success ? new AccessToken(token, "000000000000000", "10001", List.of("email", "public_profile"),
                List.of(), List.of(), AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null) : null, 0);
        parcel.writeString(null);
        parcel.writeString(null);
        parcel.writeParcelable(request, 0);
        parcel.writeInt(-1);
        parcel.writeInt(-1);
        parcel.setDataPosition(0);
        Parcelable result = parcel.readParcelable(getClass().getClassLoader());
        parcel.recycle();
        shadowOf(auth).receiveResult(facebook, success ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                new Intent().putExtra("com.facebook.LoginFragment:Result", result));
    }

    /** Answers the app's Graph "me" request (fields=email) as Facebook's server would. */
    private void answerMe(JSONObject me) {
        GraphRequest request = GraphServer.asked.stream()
                .filter(r -> "me".equals(r.getGraphPath()) && "email".equals(r.getParameters().getString("fields")))
                .findFirst().orElseThrow();
        request.getCallback().onCompleted(new GraphResponse(request, null, me.toString(), me));
    }

    @Test
    public void facebookSignInReadsTheEmailThenGoesThroughThePrivacyScreenToTheMainScreen() throws Exception {
        // The backend stand-in reads the e-mail from the token it is given, so the access token is built that way.
        signInWithFacebook(idToken("olga@example.com"), true);
        assertTrue(visible(auth, R.id.auth_activity_loading_layout));
        answerMe(new JSONObject().put("id", "10001").put("email", "olga@example.com"));
        Intent privacy = awaitPrivacy();
        shadowOf(auth).receiveResult(privacy, Activity.RESULT_OK, acceptPrivacy(privacy));
        assertSignedIn("olga@example.com", "facebook");
    }

    @Test
    public void facebookWithoutEmailOrCancelledStaysHere() throws Exception {
        signInWithFacebook(idToken("pia@example.com"), true);
        answerMe(new JSONObject().put("id", "10001"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text(R.string.cannot_get_valid_mail), ShadowToast.getTextOfLatestToast());
        assertFalse(visible(auth, R.id.auth_activity_loading_layout));

        GraphServer.asked.clear();
        LoginManager.getInstance().logOut();
        signInWithFacebook(null, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(visible(auth, R.id.auth_activity_loading_layout));
        assertEquals(0, GraphServer.asked.stream().filter(r -> "me".equals(r.getGraphPath())).count());
        assertFalse(mainScreenStarted());
        assertNull(backend.user("pia@example.com"));
    }
}
