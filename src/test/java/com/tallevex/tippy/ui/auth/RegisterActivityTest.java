/*
 * Tests the registration screen: a new address, the form's rules and addresses already in use.
 * fill() types the five fields and taps register, and answer() waits for the screen's message
 * dialog, checks its text and taps OK. The privacy screen is never run. Its start is only
 * observed, and its OK result is fed back with receiveResult using data from acceptPrivacy, after
 * which the backend record and the confirmation mail are checked.
 */
package com.tallevex.tippy.ui.auth;

import static com.tallevex.tippy.ui.auth.AuthFlow.acceptPrivacy;
import static com.tallevex.tippy.ui.auth.AuthFlow.click;
import static com.tallevex.tippy.ui.auth.AuthFlow.error;
import static com.tallevex.tippy.ui.auth.AuthFlow.googleAccount;
import static com.tallevex.tippy.ui.auth.AuthFlow.shows;
import static com.tallevex.tippy.ui.auth.AuthFlow.text;
import static com.tallevex.tippy.ui.auth.AuthFlow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.tallevex.tippy.Host;
import com.tallevex.tippy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private BackendServer backend;
    private RegisterActivity register;

    @Before
    public void start() throws Exception {
        backend = Host.start();
        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    /**
     * Types every field in form order, then submits; empty strings stand for fields left blank.
     */
    private void fill(String name, String surname, String email, String password, String confirm) {
        type(register, R.id.edit_register_name, name);
        type(register, R.id.edit_register_surname, surname);
        type(register, R.id.edit_register_email, email);
        type(register, R.id.edit_register_password, password);
        type(register, R.id.edit_register_password_confirm, confirm);
        click(register, R.id.btn_register_form);
    }

    /** Waits for the screen's message (a ProgressDialog is an AlertDialog too), checks its text and taps OK. */
    private void answer(String message) throws Exception {
        // instanceof AlertDialog also rules out null before anything is shown, and the
        // ProgressDialog test skips a spinner that may be the latest dialog.
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message, shows(alert.getWindow().getDecorView(), message));
        // Tapping OK and draining the looper runs the dialog's handler, for example the finish
        // that the first test checks.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewAddressGoesThroughThePrivacyScreenThenRegistersAndAsksToConfirmTheEmail() throws Exception {
        fill("Fabio", "Rossi", "fabio@example.com", "Secret123", "Secret123");
        // Waits until a started-for-result activity is recorded; peek leaves it in place for the
        // get on the next line.
        Host.await(() -> shadowOf(register).peekNextStartedActivityForResult() != null);
        Intent privacy = shadowOf(register).getNextStartedActivityForResult().intent;
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        // The privacy screen is asked to show its disclaimer.
        assertTrue(privacy.getBooleanExtra("NEED_TO_SHOW_DISCLAIMER", false));

        // Instead of running the privacy screen, its OK result is delivered straight to the
        // register screen with acceptPrivacy's data.
        shadowOf(register).receiveResult(privacy, Activity.RESULT_OK, acceptPrivacy(privacy));
        answer(text(R.string.registration_semi_completed));
        assertTrue(register.isFinishing());
        Map<String, Object> user = backend.user("fabio@example.com");
        assertEquals("Fabio", user.get("name"));
        // The new account is stored unverified, with the backend's current privacy version and
        // both mandatory checks ticked as "1;1".
        assertEquals(false, user.get("verified"));
        assertEquals(backend.privacyVersion(), user.get("privacy_version"));
        assertEquals("1;1", user.get("privacy_mandatory_check"));
        assertTrue(backend.mails().stream().anyMatch(m -> "fabio@example.com".equals(m.get("to"))));
    }

    @Test
    public void theFormRulesRefuseEachFaultInTurn() {
        int name = R.id.edit_register_name, surname = R.id.edit_register_surname, email = R.id.edit_register_email,
                password = R.id.edit_register_password, confirm = R.id.edit_register_password_confirm;
        // Each row is one valid form with a single fault: the five field values, the field that
        // must carry the error, and the expected message. For example "g@example" has no dot after
        // the "@" and is refused as an email, "Secr123" has seven characters, and "Secretive" has
        // nine letters and no digit.
        Object[][] cases = {{"", "R", "g@example.com", "Secret123", "Secret123", name, R.string.required},
                {"G", "", "g@example.com", "Secret123", "Secret123", surname, R.string.required},
                {"G", "R", "", "Secret123", "Secret123", email, R.string.required},
                {"G", "R", "g@example.com", "", "Secret123", password, R.string.required},
                {"G", "R", "g@example.com", "Secret123", "", confirm, R.string.required},
                {"G", "R", "g@example", "Secret123", "Secret123", email, R.string.invalid_email},
                {"G", "R", "g@example.com", "Secr123", "Secr123", password, R.string.lenght_min_8},
                {"G", "R", "g@example.com", "Secretive", "Secretive", password, R.string.valid_password_8},
                {"G", "R", "g@example.com", "Secret123", "Secret124", confirm, R.string.pwd_not_matching}};
        for (Object[] c : cases) {
            fill((String) c[0], (String) c[1], (String) c[2], (String) c[3], (String) c[4]);
            // Email and password together name the failing row.
            assertEquals(c[2] + "/" + c[3], text((int) c[6]), error(register, (int) c[5]));
        }
        // The surname error set by the second row has been cleared by the later submissions.
        assertNull("cleared once filled", error(register, surname));
        shadowOf(Looper.getMainLooper()).idle();
        // No activity was started, so no row got past the form to the privacy step.
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void anAddressAlreadyRegisteredIsRefused() throws Exception {
        // hana holds a password account and ivo only a Google account, so each address is expected
        // to produce its own refusal message.
        backend.addUser("hana@example.com", "Secret123");
        googleAccount("ivo@example.com");
        fill("Hana", "Sato", "hana@example.com", "Secret123", "Secret123");
        answer(text(R.string.user_already_registered));
        fill("Ivo", "Sato", "ivo@example.com", "Secret123", "Secret123");
        answer(text(R.string.user_social_already_exists));
        // Neither refusal starts the privacy screen or closes the form.
        assertNull(shadowOf(register).getNextStartedActivity());
        assertFalse(register.isFinishing());
    }
}
