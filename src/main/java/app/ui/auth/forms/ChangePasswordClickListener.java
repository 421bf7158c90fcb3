/*
 * Validates the change-password form and, if it passes, sends the current and new password as a
 * JSON POST through the shared Volley queue. It then shows a progress bar and a modal wait dialog.
 * Checks run in a fixed order, and the first failure shows its toast and stops: new password under
 * 8 characters, new password without both a letter and a digit, empty confirmation, no connection,
 * and finally confirmation mismatch. The outcome returns through ChangePasswordResponseListener or
 * ChangePasswordErrorListener to the activity cast as ResultCallback.
 */
package app.ui.auth.forms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import app.api.ApiRequests;
import app.api.AuthObjectRequest;
import app.api.ChangePasswordErrorListener;
import app.api.ChangePasswordResponseListener;
import app.api.VolleyHelper;
import app.callback.ResultCallback;
import app.util.NetworkUtils;

import com.tallevex.tippy.R;
import com.tallevex.tippy.ui.auth.ChangePasswordActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChangePasswordClickListener implements View.OnClickListener {

    public final ChangePasswordActivity activity;

    public ChangePasswordClickListener(ChangePasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Validate if all fields are filled up correctly
        if (activity.newPasswordField.getText().toString().length() < 8) {
            // Length is counted on the raw, untrimmed text; for example "abc1234" has 7 characters
            // and stops here.
            Toast.makeText(activity.activity, activity.getResources().getString(R.string.lenght_min_8), Toast.LENGTH_SHORT).show();
        } else if (!activity.newPasswordField.getText().toString().matches("^(?=.*[0-9])(?=.*[a-zA-Z])(.+)$")) {
            // The pattern needs at least one ASCII digit and one ASCII letter anywhere:
            // "password1" passes, while "password" and "12345678" end here.
            Toast.makeText(activity.activity, activity.getResources().getString(R.string.valid_password_8), Toast.LENGTH_SHORT).show();
        } else if (!activity.newPasswordField.getText().toString().equals("") && !activity.confirmPasswordField.getText().toString().equals("")) {
            //connection
            if (NetworkUtils.isConnected(activity.activity)) {
                // The new password is already at least 8 characters long, so the emptiness test
                // above can only fail on the confirmation field. This comparison is exact and
                // case-sensitive, and trailing spaces count.
                if (activity.confirmPasswordField.getText().toString().equals(activity.newPasswordField.getText().toString())) {
                    Activity context = activity.activity;
                    String currentPassword = activity.currentPasswordField.getText().toString();
                    String newPassword = activity.newPasswordField.getText().toString();
                    // Throws ClassCastException unless activity.activity implements
                    // ResultCallback.
                    ResultCallback callback = (ResultCallback) context;
                    JSONObject body = new JSONObject();
                    try {
                        body.put("password", currentPassword);
                        body.put("newpassword", newPassword);
                    } catch (JSONException e) {
                        // A failed put is only logged; the request below is still sent with
                        // whatever fields were added.
                        Log.e(ApiRequests.TAG, "JSONExceptions: " + e);
                    }
                    Request request = new AuthObjectRequest(Request.Method.POST, "https://api.example/app/api/v2/auth/changepassword",
                            body, new ChangePasswordResponseListener(callback), new ChangePasswordErrorListener(callback));
                    // The initial timeout is 6000 ms. With a retry maximum below zero Volley makes
                    // no retry, so there is a single attempt.
                    request.setRetryPolicy(new DefaultRetryPolicy(6000, -1, 1.0F));
                    VolleyHelper.getInstance(context).addToRequestQueue(request);
                    // The inline bar and a modal wait dialog are both shown after queuing;
                    // ChangePasswordActivity.onResult hides them again.
                    activity.progressBar.setVisibility(View.VISIBLE);
                    // The title is empty and true requests an indeterminate spinner. Storing the
                    // dialog on the activity is what lets it be dismissed later.
                    activity.progressDialog = ProgressDialog.show(activity.activity, "", activity.getResources().getString(R.string.wait), true);
                } else {
                    Toast.makeText(activity.activity, activity.getResources().getString(R.string.pwd_not_matching), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity.activity, activity.getResources().getString(R.string.info_no_data_connection), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Reached only when the confirmation field is empty.
            Toast.makeText(activity.activity, activity.getResources().getString(R.string.invalid_form), Toast.LENGTH_SHORT).show();
        }
    }
}
