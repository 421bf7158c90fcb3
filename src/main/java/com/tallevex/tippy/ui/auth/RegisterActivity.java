/*
 * Validates a sign-up form and sends the registration through a two-step server exchange. The
 * register button's listener checks the fields in a fixed order and shows only the first problem
 * it finds. onResult branches on response type: 22 answers the user check and 1 answers the
 * registration post. The form views are held in fields and read again in onActivityResult, so the
 * body posted uses what the fields contain when privacy is accepted. progressBar and
 * progressDialog are shown when a request starts and hidden by the matching reply.
 */
package com.tallevex.tippy.ui.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.api.ApiRequests;
import app.api.RegistrationErrorListener;
import app.api.RegisterSuccessListener;
import app.api.VolleyHelper;
import app.callback.ResultCallback;
import app.util.NetworkUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import com.tallevex.tippy.R;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration form. A valid form triggers ApiRequests.checkUser. A 404 reply under type 22
 * opens PrivacyActivity with request code 810. Accepting there posts the registration, whose reply
 * comes back under type 1.
 */
@SuppressWarnings("deprecation")
public class RegisterActivity extends AppCompatActivity implements ResultCallback
{
    /**
     * Used only as the log tag when building the JSON body fails.
     */
    public final String tag = RegisterActivity.class.getSimpleName();
    /**
     * Set to this in onCreate. It serves as the Context and is cast to ResultCallback in
     * onActivityResult, which works because this class implements it.
     */
    public Activity activity;

    public EditText emailEditText;
    public EditText passwordEditText;
    public EditText confirmPasswordEditText;
    public EditText nameEditText;
    public EditText surnameEditText;
    /**
     * Stays null until the first registration post, which is why the type 1 branch checks it
     * before dismissing.
     */
    public ProgressDialog progressDialog;
    public ProgressBar progressBar;

    @Override
    public void onResult(int responseType, final boolean success, final int responseCode, String result)
    {
        // Type 1 is the registration post reply and type 22 the checkUser reply; any other type is
        // ignored.
        switch(responseType)
        {
            case 1:
            {
                if(progressDialog!=null)
                    progressDialog.dismiss();

                if(success)
                {
                    // The success dialog can't be cancelled, so the only way out is OK, which
                    // finishes this activity.
                    new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle("")
                            .setMessage(getResources().getString(R.string.registration_semi_completed))

                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    activity.finish();
                                }
                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                else
                {
                    String alert_msg = getResources().getString(R.string.server_error);
                    // Any code other than 400 or 409, for example 500, keeps the generic
                    // server_error message.
                    switch (responseCode)
                    {
                        case 400://'missing_info'
                            alert_msg = getResources().getString(R.string.missing_info);
                            break;
                        case 409://'user_already_exists'
                            alert_msg = getResources().getString(R.string.user_already_registered);
                            break;
                    }
                    new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle("")
                            .setMessage(alert_msg)

                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                // The progress bar is hidden whether the post succeeded or failed.
                progressBar.setVisibility(View.GONE);
            }
            break;
            case 22:
            {
                // Hidden first, so it is also gone when the 404 branch returns early.
                progressBar.setVisibility(View.GONE);

                String alert_msg;
                if(success)
                    alert_msg = getResources().getString(R.string.user_already_registered);
                else
                {
                    switch (responseCode)
                    {
                        // 403 reports an existing social account. A true result means the user
                        // already exists, even though success is set.
                        case 403://'social_already_exists',
                            alert_msg = getResources().getString(R.string.user_social_already_exists);
                            break;
                        // A 404 means the user was not found, so registration can continue.
                        // PrivacyActivity opens with its disclaimer, and 810 must match the
                        // request code checked in onActivityResult.
                        case 404:
                        {
                            startActivityForResult(new Intent(activity, PrivacyActivity.class)
                                    .putExtra("NEED_TO_SHOW_DISCLAIMER",true),810);
                            // Returning here skips the alert below, which is why alert_msg needs
                            // no value on this path.
                            return;
                        }
                        // Any other failure code, for example 500, falls back to server_error.
                        default:
                        {
                            alert_msg = getResources().getString(R.string.server_error);
                        }
                    }
                }
                new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle("")
                        .setMessage(alert_msg)

                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 810 is handled. A cancelled privacy screen or missing data does nothing, so
        // the user stays on the filled form and can press register again.
        if(requestCode == 810)
        {
            if (resultCode == RESULT_OK && data != null)
            {
                String privacyVersion = data.getStringExtra("PRIVACY_VERSION");
                String privacyMandatoryCheck = data.getStringExtra("PRIVACY_MANDATORY_CHECK");
                String privacyOptionalCheck = data.getStringExtra("PRIVACY_OPTIONAL_CHECK");

                // With no network at this point the accepted consent is dropped silently and no
                // request is sent.
                if(NetworkUtils.isNetworkAvailable(activity))
                {
                    ResultCallback callback = (ResultCallback) activity;
                    // Builds the body from the current field values plus the three privacy extras,
                    // for example mandatory "1;1" and optional "0". org.json drops a key whose
                    // value is null, so a missing extra leaves that field out of the body.
                    JSONObject params = new JSONObject();
                    try
                    {
                        params.put("name", nameEditText.getText().toString());
                        params.put("surname", surnameEditText.getText().toString());
                        params.put("username", emailEditText.getText().toString());
                        params.put("password", passwordEditText.getText().toString());
                        // The avatar is sent as the literal NOT_SET for form registrations.
                        params.put("avatar", "NOT_SET");
                        params.put("login_type", "default");
                        params.put("action", "register");
                        // The language comes from a string resource, so the device locale's
                        // resources choose the value.
                        params.put("language", activity.getResources().getString(R.string.language));
                        params.put("privacy_version", privacyVersion);
                        params.put("privacy_mandatory_check", privacyMandatoryCheck);
                        params.put("privacy_optional_check", privacyOptionalCheck);
                    }
                    catch (JSONException e)
                    {
                        // The exception is only logged, and the request is still sent with the
                        // fields added before the failure.
                        Log.e(tag, "JSONExceptions: " + e.getMessage());
                    }
                    // Both listeners wrap this activity as the callback, so success and error
                    // replies reach onResult.
                    Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, "https://registration.example/app/api/v2/auth", params,
                            new RegisterSuccessListener(callback), new RegistrationErrorListener(callback));
                    request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
                    request.setRetryPolicy(new DefaultRetryPolicy(6000, -1, 1.0f));
                    // The request goes through the shared queue from the VolleyHelper singleton.
                    VolleyHelper.getInstance(activity).addToRequestQueue(request);
                    progressBar.setVisibility(View.VISIBLE);
                    // This dialog is dismissed when the type 1 reply arrives.
                    progressDialog = ProgressDialog.show(activity,"",getResources().getString(R.string.sending_confirm_email), true);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        activity = this;

        progressBar = findViewById(R.id.progbar_sign_up);
        emailEditText = findViewById(R.id.edit_register_email);
        passwordEditText = findViewById(R.id.edit_register_password);
        confirmPasswordEditText = findViewById(R.id.edit_register_password_confirm);
        nameEditText = findViewById(R.id.edit_register_name);
        surnameEditText = findViewById(R.id.edit_register_surname);

        final Button registerButton = findViewById(R.id.btn_register_form);
        // Validation runs only on click, and the request starts only when every check below
        // passes.
        registerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // All errors are cleared first so that only the field failing this time shows a
                // message.
                confirmPasswordEditText.setError(null);
                passwordEditText.setError(null);
                emailEditText.setError(null);
                nameEditText.setError(null);
                surnameEditText.setError(null);

                // Each empty field gets a required error and asks its parent to focus it. Fields
                // are checked in the order name, surname, email, password, confirm, and only the
                // first empty one is flagged. Whitespace counts as filled.
                if(nameEditText.getText().toString().equals(""))
                {
                    nameEditText.setError(getResources().getString(R.string.required));
                    RegisterActivity.this.nameEditText.getParent().requestChildFocus(nameEditText,nameEditText);
                }
                else if(surnameEditText.getText().toString().equals(""))
                {
                    surnameEditText.setError(getResources().getString(R.string.required));
                    RegisterActivity.this.surnameEditText.getParent().requestChildFocus(surnameEditText,surnameEditText);
                }
                else if(emailEditText.getText().toString().equals(""))
                {
                    emailEditText.setError(getResources().getString(R.string.required));
                    RegisterActivity.this.emailEditText.getParent().requestChildFocus(emailEditText,emailEditText);
                }
                else if(passwordEditText.getText().toString().equals(""))
                {
                    passwordEditText.setError(getResources().getString(R.string.required));
                    RegisterActivity.this.passwordEditText.getParent().requestChildFocus(passwordEditText,passwordEditText);
                }
                else if(confirmPasswordEditText.getText().toString().equals(""))
                {
                    confirmPasswordEditText.setError(getResources().getString(R.string.required));
                    RegisterActivity.this.confirmPasswordEditText.getParent().requestChildFocus(confirmPasswordEditText,confirmPasswordEditText);
                }
                else if(NetworkUtils.isNetworkAvailable(activity))
                {
                    if (NetworkUtils.isValidEmail(emailEditText.getText().toString()))
                    {
                        // More than 7 means at least 8 characters: "abc1234" (7) gets the
                        // minimum-length error, while "abcd1234" moves on.
                        if(passwordEditText.getText().toString().length()>7)
                        {
                            // The lookaheads require at least one digit and one ASCII letter
                            // anywhere, and any other characters are allowed. "abcdefgh" fails,
                            // while "abcdefg1" and "abc!1234" pass.
                            if (passwordEditText.getText().toString().matches("^(?=.*[0-9])(?=.*[a-zA-Z])(.+)$"))
                            {
                                // The comparison is exact and case-sensitive, with no trimming.
                                if (passwordEditText.getText().toString().equals(confirmPasswordEditText.getText().toString()))
                                {
                                    // Only the email and the "default" login type are sent at this
                                    // step. The progress bar stays visible until the type 22 reply
                                    // hides it.
                                    ApiRequests.checkUser(activity, emailEditText.getText().toString(), "default");
                                    progressBar.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    confirmPasswordEditText.setError(getResources().getString(R.string.pwd_not_matching));
                                    RegisterActivity.this.confirmPasswordEditText.getParent().requestChildFocus(confirmPasswordEditText,confirmPasswordEditText);
                                }
                            }
                            else
                            {
                                passwordEditText.setError(getResources().getString(R.string.valid_password_8));
                                RegisterActivity.this.passwordEditText.getParent().requestChildFocus(passwordEditText,passwordEditText);
                            }
                        }
                        else
                        {
                            passwordEditText.setError(getResources().getString(R.string.lenght_min_8));
                            RegisterActivity.this.passwordEditText.getParent().requestChildFocus(passwordEditText,passwordEditText);
                        }
                    }
                    else
                    {
                        emailEditText.setError(getResources().getString(R.string.invalid_email));
                        RegisterActivity.this.emailEditText.getParent().requestChildFocus(emailEditText,emailEditText);
                    }
                }
                else
                {
                    Toast.makeText(activity, getResources().getString(R.string.info_no_data_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
