/*
 * Shows a form for changing the password and closes itself once the change succeeds. The change
 * button gets a ChangePasswordClickListener built with this activity, and the outcome is handled
 * in onResult as response type 5. The toolbar's back arrow uses CloseClickListener, and the
 * Up/Home menu item finishes the screen.
 */
package com.tallevex.tippy.ui.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tallevex.tippy.R;
import app.callback.ResultCallback;
import app.util.EventLogger;
import com.tallevex.tippy.model.Event;
import app.ui.auth.forms.ChangePasswordClickListener;
import app.ui.auth.forms.CloseClickListener;

public class ChangePasswordActivity extends AppCompatActivity implements ResultCallback {

    public final String tag = ChangePasswordActivity.class.getSimpleName();
    public Activity activity;
    public ProgressBar progressBar;
    public ProgressDialog progressDialog;
    public EditText currentPasswordField;
    public EditText newPasswordField;
    public EditText confirmPasswordField;
    public ImageView backButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        // activity is set right after the layout and used by onResult for resources, toasts and
        // finish.
        activity = this;
        //Custom Action bar
        Toolbar customToolbar = findViewById(R.id.toolbar_change_pwd);
        if (customToolbar != null) {
            // The back arrow is looked up only when the toolbar is present in the layout.
            setSupportActionBar(customToolbar);
            backButton = findViewById(R.id.widgetToolbar_leftButton);
        }
        //Click listener
        backButton.setOnClickListener(new CloseClickListener(this));
        //EDIT TEXTS
        progressBar = findViewById(R.id.progbar_new_password);
        currentPasswordField = findViewById(R.id.current_password);
        newPasswordField = findViewById(R.id.new_password);
        confirmPasswordField = findViewById(R.id.confirm_new_password);
        //Change Pwd button
        Button btnChangePwd = findViewById(R.id.btn_change_pwd);
        // The listener receives the whole activity, so it has access to the three password fields
        // and the progress bar assigned above.
        btnChangePwd.setOnClickListener(new ChangePasswordClickListener(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up/Home finishes the screen; every other item goes to the default handling.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Type 5 success logs the change, confirms it and closes the screen. Failure maps 400, 401 and
     * 500 to messages, and any other code shows no toast. The progress bar and the wait dialog
     * are hidden in both cases.
     */
    @Override
    public void onResult(int responseType,boolean success,int responseCode,String data) {
        // Response types other than 5 are ignored, leaving the loaders as they are.
        switch (responseType) {
            // Password update
            case 5:
                if (success) {
                    // Log the password change event
                    EventLogger.log(ChangePasswordActivity.this, Event.CHANGE_PASSWORD,"","",0, "", true);
                    Toast.makeText(activity, activity.getResources().getString(R.string.password_changed_success),Toast.LENGTH_SHORT)
                            .show();
                    // The toast is queued before finish, and a toast stays on screen after its
                    // activity ends.
                    activity.finish();
                } else {
                    switch (responseCode) {
                        case 400:
                            Toast.makeText(activity, activity.getResources().getString(R.string.valid_password_8), Toast.LENGTH_SHORT).show();
                            break;
                        case 401:
                            Toast.makeText(activity, activity.getResources().getString(R.string.invalid_password), Toast.LENGTH_SHORT).show();
                            break;
                        case 500:
                            Toast.makeText(activity, activity.getResources().getString(R.string.something_goes_wrong),Toast.LENGTH_SHORT).show();
                            break;
                    }
                    String error = activity.getResources().getString(R.string.error);
                }
                // Dismiss loader if any
                if (progressDialog != null) {progressDialog.dismiss();}
                progressBar.setVisibility(View.GONE);
                break;
        }
    }
}
