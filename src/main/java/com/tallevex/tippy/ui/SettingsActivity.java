/*
 * Builds the settings screen. One inner click listener routes taps on its rows to the
 * notification, terms, tutorial, about and change-password screens, and the logout row opens a
 * confirmation dialog. The activity is also a ResultCallback. When request id 26 arrives, it hides
 * the logout progress view, broadcasts STOP_BACKGROUND_SERVICE synchronously and calls
 * MyApplication.logout. onCreate also hides the change-password row for non-default logins,
 * retries FCM token registration when the stored token is empty, and shows the package version
 * name.
 */
package com.tallevex.tippy.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.ApiRequests;
import app.callback.ResultCallback;
import app.ui.HideSettingsViewRunnable;
import app.ui.NoOpDialogListener;
import app.ui.SyncSessionsClickListener;
import app.ui.dialog.TermsDialog;
import app.ui.dialog.TutorialDialog;

import com.tallevex.tippy.MyApplication;
import com.tallevex.tippy.R;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.GlobalConstant;
import com.tallevex.tippy.ui.auth.ChangePasswordActivity;
import com.tallevex.tippy.ui.components.AboutActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * @brief SettingsActivity lists the user settings and handles logout
 */
public class SettingsActivity extends AppCompatActivity implements ResultCallback {
    public static final String TAG = SettingsActivity.class.getSimpleName();
    public Activity activity;
    public Toolbar toolbar;
    public ImageView backButton;
    public RelativeLayout logoutProgress;

    @Override
    public void onResult(int requestId, boolean success, int statusCode, String response) {
        // Logout request
        if (requestId == 26)
        {
            // Hide loading view
            runOnUiThread(new HideSettingsViewRunnable(this));

            // Stop watching the sensors: MainActivity stops the service and finishes the task
            LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent(GlobalConstant.STOP_BACKGROUND_SERVICE));

            // Now exit and logout
            MyApplication.logout(activity);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        activity = this;
        toolbar = findViewById(R.id.activitySettings_toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            // noinspection ConstantConditions
            setSupportActionBar(toolbar);
            // noinspection ConstantConditions
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            // backButton is assigned only in this branch. The listener setup below needs it, so
            // the layout must contain the toolbar.
            backButton = findViewById(R.id.widgetToolbar_leftButton);
        }

        LinearLayout settingsLayout1 = findViewById(R.id.activitySettings_SettingsLayout_1);
        LinearLayout settingsLayout2 = findViewById(R.id.activitySettings_SettingsLayout_2);
        LinearLayout settingsLayout3 = findViewById(R.id.activitySettings_SettingsLayout_3);
        LinearLayout settingsLayout4 = findViewById(R.id.activitySettings_SettingsLayout_4);

        TextView settingsLogoffTextView = findViewById(R.id.activitySettings_SettingsLayout_logoff);
        LinearLayout settingsLayout5 = findViewById(R.id.activitySettings_SettingsLayout_5);
        logoutProgress = findViewById(R.id.progressBar_logout);

        // DEBUG
        TextView webserverDebugTextView = findViewById(R.id.settingsActivity_debug_webserver);

        // Finally setup click listeners and callbacks
        SettingsClickListener cListener = new SettingsClickListener();
        backButton.setOnClickListener(cListener);
        settingsLayout2.setOnClickListener(cListener);
        settingsLayout1.setOnClickListener(cListener);
        settingsLogoffTextView.setOnClickListener(cListener);
        settingsLayout4.setOnClickListener(cListener);
        settingsLayout5.setOnClickListener(cListener);
        settingsLayout3.setOnClickListener(cListener);

        // The row stays visible when there is no current user, when login_type is null, or when
        // login_type is "default". Any other login type hides it.
        if (DataManager.getinstance().getCurrentUser() != null && DataManager.getinstance().getCurrentUser().getLogin_type() != null && !DataManager.getinstance().getCurrentUser().getLogin_type().equals("default")) {
            // No need to change password
            settingsLayout5.setVisibility(View.GONE);
        }

        // Now check if for any reason the fetch instance id failed. If so, try it once again when settings is opened.
        String token = DataManager.getinstance().getFCM_Token();
        // The retry runs only when the stored token is exactly the empty string. A null token
        // skips it.
        if (DataManager.getinstance().getFCM_Token()!=null && DataManager.getinstance().getFCM_Token().equals("")) {
            token = FirebaseInstanceId.getInstance().getToken();
            if (token != null && !token.equals("")) {
                DataManager.getinstance().setFCM_Token(token);
                // The new token is sent to the server and then saved under
                // FCM_TOKEN_STRING_PREFERENCES in USER_PREFERENCES. apply writes the preference
                // asynchronously.
                ApiRequests.registerFcmToken(token, activity);
                // Store token
                SharedPreferences appPreferences = getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = appPreferences.edit();
                prefsEditor.putString("FCM_TOKEN_STRING_PREFERENCES", token);
                prefsEditor.apply();
            }
        }

        // Version
        TextView version = findViewById(R.id.label_app_version);
        try {
            // Looks up this app's own package, which is expected to exist. NameNotFoundException
            // is checked, so it still has to be caught, and the label then keeps its layout text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Debug
        webserverDebugTextView.setVisibility(View.GONE);
    }

    /**
     * An inner class, so it can call the outer activity's startActivity, finish and fragment
     * manager directly.
     */
    public class SettingsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.activitySettings_SettingsLayout_1:
                    Intent sIntent = new Intent(activity, NotificationActivity.class);
                    startActivity(sIntent);
                    break;

                case R.id.activitySettings_SettingsLayout_2:
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // TermsDialog.newInstance is given true, and the dialog is shown under its
                    // class name as the fragment tag.
                    TermsDialog.newInstance(true).show(fragmentManager, TermsDialog.class.getSimpleName());
                    break;

                case R.id.widgetToolbar_leftButton:
                    finish();
                    break;

                case R.id.activitySettings_SettingsLayout_3:
                    TutorialDialog tutorialDialog = new TutorialDialog();
                    tutorialDialog.show(getSupportFragmentManager(), TutorialDialog.class.getSimpleName());
                    break;

                case R.id.activitySettings_SettingsLayout_4:
                    Intent settingsAboutIntent = new Intent(activity, AboutActivity.class);
                    startActivity(settingsAboutIntent);
                    break;

                case R.id.activitySettings_SettingsLayout_5:
                    Intent changePasswordIntent = new Intent(activity, ChangePasswordActivity.class);
                    startActivity(changePasswordIntent);
                    break;

                case R.id.activitySettings_SettingsLayout_logoff:
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle(getResources().getString(R.string.exit_application));
                    builder.setMessage(getResources().getString(R.string.tippy_app_stop_working));
                    // Confirming hands the work to SyncSessionsClickListener. Cancel uses a shared
                    // no-op listener, and the dialog closes on either button.
                    builder.setPositiveButton(getResources().getString(R.string.continue_label), new SyncSessionsClickListener(SettingsActivity.this));
                    builder.setNegativeButton(getResources().getString(R.string.cancel_label), NoOpDialogListener.instance);

                    final Dialog dialog = builder.create();
                    Window window = dialog.getWindow();
                    // Width and height are in pixels, not dp, so the dialog's visual size depends
                    // on screen density.
                    window.setLayout(800, 400);
                    dialog.show();
                    break;

                default:
                    break;
            }
        }
    }
}
