package com.tallevex.tippy.ui.settings;

import static com.tallevex.tippy.ui.settings.Ui.latestDialog;
import static com.tallevex.tippy.ui.settings.Ui.message;
import static com.tallevex.tippy.ui.settings.Ui.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.tallevex.tippy.Host;
import com.tallevex.tippy.MyApplication;
import com.tallevex.tippy.R;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.User;
import com.tallevex.tippy.ui.NotificationActivity;
import com.tallevex.tippy.ui.SettingsActivity;
import com.tallevex.tippy.ui.auth.ChangePasswordActivity;
import com.tallevex.tippy.ui.components.AboutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import app.api.VolleyHelper;
import app.ui.dialog.LicensesDialog;
import app.ui.dialog.TermsDialog;
import app.ui.dialog.TutorialDialog;
import backend.BackendServer;

/** The settings screen and the About screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private BackendServer backend;

    @Before
    public void signIn() throws Exception {
        backend = Host.start();
        backend.addUser("settings@example.com", "secret123");
        String jwt = backend.tokenFor("settings@example.com");
        MyApplication.getApplicationSharedPreferences().edit().putString("JWT_TOKEN_STRING_PREFERENCES", jwt).commit();
        DataManager.getinstance().setJWT_Token(jwt);
    }

    private static SettingsActivity settings(String loginType, String storedPushToken) {
        User user = new User();
        user.setLogin_type(loginType);
        DataManager.getinstance().setCurrentUser(user);
        DataManager.getinstance().setFCM_Token(storedPushToken);
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static <T extends DialogFragment> T shown(FragmentActivity activity, Class<T> type, String tag) {
        T dialog = type.cast(activity.getSupportFragmentManager().findFragmentByTag(tag));
        assertTrue(tag, dialog != null && dialog.getDialog().isShowing());
        return dialog;
    }

    private boolean registered(String pushToken) {
        return backend.sessions().stream().anyMatch(s -> pushToken.equals(s.get("fcm_token")));
    }

    @Test
    public void settingsRowsOpenTheirScreensAndAMissingPushTokenIsRegistered() throws Exception {
        Host.handInFcmToken("fcm-token-1");
        SettingsActivity settings = settings("default", "");
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.label_app_version)).getText().toString());
        Host.await(() -> registered("fcm-token-1"));
        assertEquals("fcm-token-1", MyApplication.getApplicationSharedPreferences().getString("FCM_TOKEN_STRING_PREFERENCES", null));

        tap(settings, R.id.activitySettings_SettingsLayout_1);
        assertEquals(NotificationActivity.class.getName(), started(settings));
        tap(settings, R.id.activitySettings_SettingsLayout_2);
        shown(settings, TermsDialog.class, "TermsDialog");
        tap(settings, R.id.activitySettings_SettingsLayout_3);
        shown(settings, TutorialDialog.class, "TutorialDialog");
        tap(settings, R.id.activitySettings_SettingsLayout_4);
        assertEquals(AboutActivity.class.getName(), started(settings));
        tap(settings, R.id.activitySettings_SettingsLayout_5);
        assertEquals(ChangePasswordActivity.class.getName(), started(settings));
        tap(settings, R.id.activitySettings_SettingsLayout_logoff);
        assertEquals(settings.getString(R.string.tippy_app_stop_working), message(latestDialog()));
        tap(settings, R.id.widgetToolbar_leftButton);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void changePasswordOnlyForEmailAccountsAndAStoredPushTokenIsLeftAlone() throws Exception {
        Host.handInFcmToken("fcm-token-2");
        for (String loginType : new String[]{"google", "facebook"}) {
            View changePassword = settings(loginType, "stored").findViewById(R.id.activitySettings_SettingsLayout_5);
            assertEquals(loginType, View.GONE, changePassword.getVisibility());
        }
        assertEquals(View.VISIBLE, settings("default", null).findViewById(R.id.activitySettings_SettingsLayout_5).getVisibility());
        ShadowLooper.idleMainLooper();
        assertFalse(registered("fcm-token-2"));
        assertNull(MyApplication.getApplicationSharedPreferences().getString("FCM_TOKEN_STRING_PREFERENCES", null));
    }

    @Test
    public void aboutShowsVersionTrademarksLicencesAndTheBackendsTerms() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("1.0", about.versionText.getText().toString());
        assertEquals("Trademarks\nAll trademarks belong to their owners.", about.trademarksText.getText().toString());
        tap(about, R.id.about_text_licenses);
        shown(about, LicensesDialog.class, "LicensesFragment");

        tap(about, R.id.about_terms_of_service);
        TermsDialog terms = shown(about, TermsDialog.class, "TermsFragment");
        WebView web = terms.webView;
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(VolleyHelper.backendUrl + "/app/terms/en.html", url);
        // The WebView loads nothing under Robolectric: what it would report is handed to the app's client.
        assertEquals(View.VISIBLE, terms.spinnerLayout.getVisibility());
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", url);
        assertEquals("Oh no! net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.VISIBLE, terms.termsLayout.getVisibility());
        assertEquals(View.GONE, terms.spinnerLayout.getVisibility());
        tap(((ViewGroup) terms.requireView().findViewById(R.id.fragment_terms_dialog_bottom_layout)).getChildAt(0));
        assertNull(about.getSupportFragmentManager().findFragmentByTag("TermsFragment"));
        tap(about, R.id.widgetToolbar_leftButton);
        assertTrue(about.isFinishing());
    }
}
