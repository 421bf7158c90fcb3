/*
 * Tests the sign-in screen against a backend started for each test. The tests cover a successful
 * sign-in, field checks and backend refusals, and the reset-password dialog. start() gets the
 * backend from Host.start() and then builds a fresh LoginActivity. The helpers type into fields,
 * tap buttons through AuthFlow, and drain the main looper where a click only queues work. Replies
 * come back asynchronously, so each test waits with Host.await for something it can see (the
 * activity finishing, the error label filling, a toast text) and only then asserts.
 */
package com.tallevex.tippy.ui.auth;

import static com.tallevex.tippy.ui.auth.AuthFlow.call;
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

import android.os.Looper;
import android.widget.TextView;

import com.orm.SugarRecord;
import com.tallevex.tippy.Host;
import com.tallevex.tippy.MyApplication;
import com.tallevex.tippy.R;
import com.tallevex.tippy.model.User;
import com.tallevex.tippy.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.ui.auth.forms.ResetPasswordDialogFragment;
import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Backend of the current test: tests add users to it and read the mails it sent.
     */
    private BackendServer backend;
    private LoginActivity login;

    @Before
    public void start() throws Exception {
        // The backend exists before the activity is built, so it is already up when setup() runs
        // the screen's creation.
        backend = Host.start();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Types both fields and taps the form button; any backend answer arrives later, so callers
     * wait on its effect.
     */
    private void signIn(String email, String password) {
        type(login, R.id.edit_signin_email, email);
        type(login, R.id.edit_signin_password, password);
        click(login, R.id.btn_signin_form);
    }

    /**
     * Text of the screen's error label; an empty string means no message yet, which the refusal
     * loop below waits on.
     */
    private String label() {
        return ((TextView) login.findViewById(R.id.error_login_label)).getText().toString();
    }

    @Test
    public void rightCredentialsStoreTheTokenAndTheUserAndOpenTheMainScreen() throws Exception {
        backend.addUser("anna@example.com", "Secret123");
        // Without this older row, the final count of one would also pass if sign-in merely
        // appended its user.
        new User().save(); // a previous user's row: only one is kept
        signIn("anna@example.com", "Secret123");
        // The next started activity and the stored token are read only once the screen is
        // finishing.
        Host.await(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The token is read from the preferences key and then used on a protected endpoint, so the
        // check proves it is usable and not merely present.
        String token = MyApplication.getApplicationSharedPreferences().getString("JWT_TOKEN_STRING_PREFERENCES", null);
        assertEquals(200, call("GET", "/privacy/me?language=en", token, null)); // the backend accepts it
        List<User> users = SugarRecord.listAll(User.class);
        assertEquals(1, users.size());
        // A sign-in with email and password stores the login type "default".
        assertEquals("default", users.get(0).getLogin_type());
    }

    @Test
    public void emptyFieldsAreRefusedAndEachRefusalOfTheBackendShowsItsMessage() throws Exception {
        // Local checks: an empty email is marked required before anything else is looked at.
        signIn("", "x");
        assertEquals(text(R.string.required), error(login, R.id.edit_signin_email));
        signIn("anna@example.com", "");
        assertEquals(text(R.string.required), error(login, R.id.edit_signin_password));
        // The email error from the first attempt is gone after the second, so errors reflect only
        // the latest submission.
        assertNull(error(login, R.id.edit_signin_email));

        // Three sources of refusal: bruno exists but is given the wrong password, and carla is
        // registered through the raw /auth register request (which carries the privacy fields) and
        // never verified.
        backend.addUser("bruno@example.com", "Secret123");
        call("POST", "/auth", null, "{\"action\":\"register\",\"name\":\"C\",\"surname\":\"D\",\"username\":\"carla@example.com\","
                + "\"password\":\"Secret123\",\"privacy_version\":\"1.0\",\"privacy_mandatory_check\":\"1;1\"}");
        // dora exists only as a Google account, so a password sign-in with her address is expected
        // to be refused with the social-account message.
        googleAccount("dora@example.com");
        // Each row holds an email, a password and the message the label must show.
        String[][] cases = {
                {"bruno@example.com", "Wrong1234", text(R.string.invalid_credentials)},
                {"carla@example.com", "Secret123", text(R.string.user_not_verified)},
                {"nobody@example.com", "Secret123", text(R.string.user_not_found)},
                {"dora@example.com", "Secret123", text(R.string.user_social_already_exists)}};
        for (String[] c : cases) {
            ((TextView) login.findViewById(R.id.error_login_label)).setText("");
            signIn(c[0], c[1]);
            Host.await(() -> !label().isEmpty());
            // The email is the assertion message, so a failure names its row.
            assertEquals(c[0], c[2], label());
        }
        // None of the refusals closes the screen.
        assertFalse(login.isFinishing());
    }

    /**
     * Idling the main looper lets the dialog's fragment transaction run before
     * login.resetPasswordDialog is read.
     */
    private ResetPasswordDialogFragment openReset() {
        click(login, R.id.forgot_password);
        shadowOf(Looper.getMainLooper()).idle();
        return login.resetPasswordDialog;
    }

    /**
     * Sets the address, taps the dialog's send button and drains the main looper so the click's
     * queued work runs.
     */
    private void send(ResetPasswordDialogFragment dialog, String email) {
        dialog.emailInput.setText(email);
        dialog.rootView.findViewById(R.id.dialogSendEmailButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resetForAKnownAddressRequestsANewPassword() throws Exception {
        backend.addUser("elena@example.com", "Secret123");
        ResetPasswordDialogFragment dialog = openReset();
        send(dialog, "elena@example.com");
        // getTextOfLatestToast returns a CharSequence; String.valueOf makes it a String, since
        // String.equals matches only another String.
        Host.await(() -> text(R.string.new_password_request).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // A second idle runs the dialog's dismissal before isAdded is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
        assertTrue(backend.mails().stream().anyMatch(m -> "elena@example.com".equals(m.get("to"))));
    }

    @Test
    public void resetRefusesEmptyAndInvalidAddressesAndSaysWhenTheAccountIsUnknown() throws Exception {
        ResetPasswordDialogFragment dialog = openReset();
        // The mail count is taken first so the end of the test can show that no refused address
        // produced a mail.
        int mails = backend.mails().size();
        send(dialog, "");
        // An empty address is reported inside the dialog's own window, while a malformed one is
        // reported by a toast.
        assertTrue(shows(dialog.requireDialog().getWindow().getDecorView(), text(R.string.insert_name)));
        send(dialog, "not-an-address");
        assertEquals(text(R.string.invalid_email), ShadowToast.getTextOfLatestToast());

        send(dialog, "nobody@example.com");
        Host.await(() -> text(R.string.user_not_found).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // For an unknown account the dialog stays open, and its status line shows the generic
        // message next to the toast.
        assertEquals(text(R.string.something_goes_wrong), dialog.statusText.getText().toString());
        assertTrue(dialog.isAdded());
        assertEquals(mails, backend.mails().size());

        // A second dialog is closed before its answer arrives; the late answer must still produce
        // its toast and leave the activity running.
        ResetPasswordDialogFragment closed = openReset();
        closed.emailInput.setText("nobody@example.com");
        closed.rootView.findViewById(R.id.dialogSendEmailButton).performClick();
        closed.dismiss(); // closed before the answer comes
        // executePendingTransactions commits the dismissal at once, before the backend can answer.
        login.getSupportFragmentManager().executePendingTransactions();
        // Resetting toasts keeps the earlier identical user_not_found toast from satisfying the
        // wait below.
        ShadowToast.reset();
        Host.await(() -> text(R.string.user_not_found).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(login.isFinishing());
    }
}
