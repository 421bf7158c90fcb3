/*
 * Tests the privacy-consent screen, which loads its version and checkboxes from the backend.
 * Accept stays off until every mandatory box is ticked, an empty check list lets accept return at
 * once, and a failed load shows a retry layout that loads again when tapped. open() builds the
 * activity and waits until the loading layout is hidden, and box() reads one checkbox by index.
 * Backend settings and the static backend URL are changed only for the first load and restored in
 * a finally block, so a failing open cannot leak them into later tests.
 */
package com.tallevex.tippy.ui.auth;

import static com.tallevex.tippy.ui.auth.AuthFlow.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.tallevex.tippy.Host;
import com.tallevex.tippy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.api.VolleyHelper;
import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    private BackendServer backend;

    @Before
    public void start() throws Exception {
        backend = Host.start();
    }

    /**
     * Waits until the loading layout is hidden; the third test shows this also happens when the
     * load fails, with the retry layout showing instead.
     */
    private PrivacyActivity open(Intent intent) throws Exception {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
        Host.await(() -> !visible(privacy, R.id.privacy_activity_loading_layout));
        return privacy;
    }

    /**
     * Expects the layout's children to be CheckBoxes in order; i counts from zero.
     */
    private static CheckBox box(Activity a, int layout, int i) {
        return (CheckBox) ((LinearLayout) a.findViewById(layout)).getChildAt(i);
    }

    @Test
    public void acceptStaysOffUntilEveryMandatoryCheckIsTickedThenReturnsTheChoices() throws Exception {
        // The version is changed only for the load inside try and restored even if open throws.
        backend.setPrivacyVersion("2.1");
        PrivacyActivity privacy;
        try {
            privacy = open(new Intent());
        } finally {
            backend.setPrivacyVersion("1.0");
        }
        // The shown version is the one the backend served.
        assertEquals("2.1", privacy.versionTextView.getText().toString());
        int mandatory = R.id.privacy_activity_checkboxlayout_mandatory, optional = R.id.privacy_activity_checkboxlayout_optional;
        // With the default checks the backend yields two mandatory boxes and one optional box.
        assertEquals(2, ((LinearLayout) privacy.findViewById(mandatory)).getChildCount());
        assertEquals(1, ((LinearLayout) privacy.findViewById(optional)).getChildCount());

        privacy.acceptButton.performClick(); // while off it only marks the checks
        assertFalse(privacy.isFinishing());
        // A non-null background on the mandatory layout is how the refused tap marks the checks.
        assertNotNull(privacy.findViewById(mandatory).getBackground());
        box(privacy, mandatory, 0).setChecked(true);
        box(privacy, mandatory, 1).setChecked(true);
        // Unticking the first box again must block accept, so accept goes by the boxes' current
        // state, not by whether each was ever ticked.
        box(privacy, mandatory, 0).setChecked(false);
        privacy.acceptButton.performClick();
        assertFalse(privacy.isFinishing());
        box(privacy, mandatory, 0).setChecked(true);
        box(privacy, optional, 0).setChecked(true);
        privacy.acceptButton.performClick();

        // The choices come back as extras: one digit per box joined by ";", so two ticked
        // mandatory boxes give "1;1" and one ticked optional box gives "1".
        assertTrue(privacy.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(privacy).getResultCode());
        Intent result = shadowOf(privacy).getResultIntent();
        assertEquals("2.1", result.getStringExtra("PRIVACY_VERSION"));
        assertEquals("1;1", result.getStringExtra("PRIVACY_MANDATORY_CHECK"));
        assertEquals("1", result.getStringExtra("PRIVACY_OPTIONAL_CHECK"));
    }

    @Test
    public void withoutMandatoryChecksAcceptReturnsAtOnce() throws Exception {
        // An empty check list is used only for this load; null restores the backend's default.
        backend.setPrivacyChecks("");
        PrivacyActivity privacy;
        try {
            privacy = open(new Intent());
        } finally {
            backend.setPrivacyChecks(null);
        }
        privacy.acceptButton.performClick();
        assertTrue(privacy.isFinishing());
        // With no mandatory boxes, the mandatory extra is the empty string.
        assertEquals("", shadowOf(privacy).getResultIntent().getStringExtra("PRIVACY_MANDATORY_CHECK"));
    }

    @Test
    public void aFailedLoadShowsTheRetryLayoutRetryLoadsAgainAndDeclineCancels() throws Exception {
        // backendUrl is static, so it is restored in finally; the retry below then uses the
        // restored address and succeeds.
        String url = VolleyHelper.backendUrl;
        VolleyHelper.backendUrl = "http://localhost:1"; // nothing listens there
        PrivacyActivity privacy;
        try {
            privacy = open(new Intent());
        } finally {
            VolleyHelper.backendUrl = url;
        }
        assertTrue(visible(privacy, R.id.privacy_activity_download_error_layout));
        // A failed load adds no checkboxes.
        assertEquals(0, ((LinearLayout) privacy.findViewById(R.id.privacy_activity_checkboxlayout_mandatory)).getChildCount());

        // Tapping the error layout itself starts the retry.
        privacy.findViewById(R.id.privacy_activity_download_error_layout).performClick();
        Host.await(() -> !visible(privacy, R.id.privacy_activity_download_error_layout));
        assertEquals(2, ((LinearLayout) privacy.findViewById(R.id.privacy_activity_checkboxlayout_mandatory)).getChildCount());
        assertEquals(backend.privacyVersion(), privacy.versionTextView.getText().toString());

        // The toolbar's left button declines, which ends the screen with RESULT_CANCELED.
        privacy.findViewById(R.id.widgetToolbar_leftButton).performClick();
        assertTrue(privacy.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(privacy).getResultCode());
    }
}
