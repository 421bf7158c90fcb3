/*
 * Signs in with e-mail and password and handles password-reset requests. The sign-in button
 * validates the fields and posts a JSON body through Volley with JwtLoginListener and
 * LoginErrorListener, both given this activity as callback. The forgot-password link opens
 * ResetPasswordDialogFragment, and the e-mail entered there comes back through onEmailSubmitted to
 * post a reset request. onResult handles type 2 for sign-in, opening MainActivity or showing a
 * mapped error in errorLabel, and type 4 for reset, toasting and dismissing or updating the
 * dialog.
 */
package com.tallevex.tippy.ui.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tallevex.tippy.R;
import app.callback.ResultCallback;
import app.api.ResetPasswordErrorListener;
import app.api.LoginErrorListener;
import app.api.JwtLoginListener;
import app.api.ResetPasswordResponseListener;
import app.api.VolleyHelper;
import app.ui.auth.forms.ResetPasswordDialogFragment;
import com.tallevex.tippy.ui.MainActivity;
import app.util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements ResultCallback,
ResetPasswordDialogFragment.OnResetPasswordListener{

    public final String tag = LoginActivity.class.getSimpleName();
    public Activity activity;
    public AutoCompleteTextView emailField;
    public EditText passwordField;
    public ProgressBar progressBar;
    public TextView errorLabel;
    /**
     * Null until the forgot-password link is tapped; onResult uses it to dismiss the dialog or to
     * show a failure in its progressBar and statusText.
     */
    public ResetPasswordDialogFragment resetPasswordDialog;
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        activity = this;
        emailField = findViewById(R.id.edit_signin_email);
        passwordField = findViewById(R.id.edit_signin_password);
        progressBar = findViewById(R.id.progbar_login);
        errorLabel = findViewById(R.id.error_login_label);
        //signInEmail login
        Button btnSignin = findViewById(R.id.btn_signin_form);
        btnSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Earlier field errors are cleared first so only the current check's error is
                // shown.
                passwordField.setError(null);
                emailField.setError(null);
                // Check connection
                if (NetworkUtils.isConnected(activity)) {
                    // Check if the field is not empty
                    if (emailField.getText().toString().equals("")) {
                        // E-mail is checked before password, so with both empty only the e-mail
                        // shows an error; only an exactly empty string counts as missing, so
                        // spaces pass.
                        emailField.setError(getResources().getString(R.string.required));
                    } else if (passwordField.getText().toString().equals("")) {
                        passwordField.setError(getResources().getString(R.string.required));
                    } else {
                        // Login
                        progressBar.setVisibility(View.VISIBLE);
                        // The loader is shown and any old error hidden before the request goes
                        // out; a failed type 2 result reverses both.
                        errorLabel.setVisibility(View.GONE);
                        String username = emailField.getText().toString();
                        String password = passwordField.getText().toString();
                        // The cast holds because LoginActivity implements ResultCallback; the same
                        // callback goes to both the success and the error listener.
                        ResultCallback callback = (ResultCallback) activity;
                        JSONObject body = new JSONObject();
                        try {
                            body.put("username", username);
                            body.put("password", password);
                            body.put("login_type", "default");
                            body.put("action", "login");
                        } catch (JSONException e) {
                            String errorMessage = "JSONExceptions: " + e.getMessage();
                        }
                        body.toString();
                        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST,
                                "https://backend.example/app/api/v2/auth", body,
                                new JwtLoginListener(activity, callback), new LoginErrorListener(callback));
                        // DefaultRetryPolicy gives a 6000 ms timeout, and a negative retry count
                        // leaves no retries, so one timeout ends the request through
                        // LoginErrorListener.
                        request.setRetryPolicy(new DefaultRetryPolicy(6000, -1, 1.0f));
                        // The request joins the queue held by VolleyHelper for this context.
                        VolleyHelper.getInstance(activity).addToRequestQueue(request);
                    }
                } else {
                    // Not connected
                    Toast.makeText(activity,getResources().getString(R.string.internet_not_available), Toast.LENGTH_SHORT).show();
                }
            }
        });

        TextView forgotPassword = findViewById(R.id.forgot_password);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getSupportFragmentManager();
                // A new dialog is created on each tap and replaces the reference, so onResult acts
                // on the latest one.
                resetPasswordDialog = new ResetPasswordDialogFragment();
                Bundle bundle = new Bundle();
                // set Fragment class Arguments
                resetPasswordDialog.setArguments(bundle);
                resetPasswordDialog.show(fm, "Dialog Fragment Reset Pwd");
            }
        });
    }

    @Override
    public void onResult(
            int responseType,
            boolean success,
            int responseCode,
            String data) {
        switch (responseType){
            // Sign in
            case 2:
                if (success){
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }else {
                    // The generic error text stays for any code not listed; for example a 500
                    // shows R.string.error.
                    String errorMessage = getResources().getString(R.string.error);
                    switch (responseCode) {
                        case 401:
                            // Invalid Credentials
                            errorMessage = getResources().getString(R.string.invalid_credentials);
                            break;
                        case 403:
                            // User valid but not verified
                            errorMessage = getResources().getString(R.string.user_not_verified);
                            break;
                        case 404:
                            // User not found
                            errorMessage = getResources().getString(R.string.user_not_found);
                            break;
                        case 417:
                            // User social already exist
                            errorMessage = getResources().getString(R.string.user_social_already_exists);
                            break;
                    }
                    // Hiding the loader and showing the label undo what the sign-in click set
                    // before the request.
                    progressBar.setVisibility(View.GONE);
                    errorLabel.setVisibility(View.VISIBLE);
                    errorLabel.setText(errorMessage);
                }
                break;
            // Reset password
            case 4:
                // Type 4 success toasts and dismisses the dialog when one is kept.
                if (success) {
                    // Done!
                    Toast.makeText(activity, this.getResources().getString(R.string.new_password_request), Toast.LENGTH_SHORT).show();
                    // Dispose fragment if any
                    if (resetPasswordDialog != null) resetPasswordDialog.dismiss();
                } else {
                    switch (responseCode) {
                        case 404:
                            // User not found
                            Toast.makeText(activity, this.getResources().getString(R.string.user_not_found), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    // Any failure, 404 or not, leaves the dialog open with its progress hidden and
                    // a something-went-wrong status; a 404 also toasts user not found.
                    if (resetPasswordDialog != null) {
                        resetPasswordDialog.progressBar.setVisibility(View.GONE);
                        resetPasswordDialog.statusText.setText(getString(R.string.something_goes_wrong));
                    }
                }
                break;
        }
    }

    // Reset pwd
    @Override
    public void onEmailSubmitted(String email) {
        // Offline, only a toast is shown and the dialog is left as it is.
        if (NetworkUtils.isConnected(activity)) {
            Context context = activity;
            ResultCallback callback = (ResultCallback) context;
            JSONObject body = new JSONObject();
            try {
                body.put("username", email);
                // The language value comes from resources, so it follows the app's current locale.
                body.put("language", context.getResources().getString(R.string.language));
            } catch (JSONException e) {
                String errorMessage = "" + e.getMessage();
            }
            String requestLog = "sendHTTPGetNewPasswordRequest at: https://backend.example/app/api/v2/auth/resetpassword with body "
                    + body;
            Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST,
                    "https://backend.example/app/api/v2/auth/resetpassword", body,
                    new ResetPasswordResponseListener(callback), new ResetPasswordErrorListener(callback));
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
            request.setRetryPolicy(new DefaultRetryPolicy(6000, -1, 1.0f));
            VolleyHelper.getInstance(context).addToRequestQueue(request);
        } else {
            // Not connected
            Toast.makeText(activity,activity.getResources().getString(R.string.info_no_data_connection), Toast.LENGTH_SHORT).show();
        }
    }
}
