/*
 * Base activity that keeps the user's required permissions and services in view while it is in the
 * foreground. Each onResume registers on EventBus and for two local push-notification actions,
 * then runs checkRequirements; onPause undoes both registrations, so events arrive only between
 * resume and pause. checkRequirements broadcasts REQUIREMENTS_OK or REQUIREMENTS_KO and shows or
 * dismisses a single non-cancelable requirements dialog, and bluetooth and GPS status events rerun
 * it. A foreground push notification replaces any open alertDialog with a new popup holding the
 * notification text.
 */
package com.tallevex.tippy.ui.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.permissions.PermissionChecker;
import app.ui.permission.ServiceUnavailableListener;
import app.ui.permission.RequirementsDialogListener;
import app.ui.permission.ResetPendingClickListener;
import holder.IntValue;
import holder.Placeholder;

import com.tallevex.tippy.MyApplication;
import com.tallevex.tippy.R;
import com.tallevex.tippy.model.DataManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.Objects;

import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseAwareActivity extends AppCompatActivity {

    /********************************************************************
     * Datamembers
     ********************************************************************/

    // debug
    public static final String TAG = BaseAwareActivity.class.getSimpleName();


    // alert dialog and snackbar
    public Snackbar snackbar;
    /**
     * Holds the last push-notification popup so that the next notification can dismiss it before
     * showing its own.
     */
    public AlertDialog alertDialog;

    // requirements dialog
    public AlertDialog requirementsDialog;

    /********************************************************************
     * Methods override
     ********************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

    }

    @Override
    public void onPause() {
        super.onPause();
        // The foreground flag is cleared here and set again in onResume, so DataManager sees the
        // app as foreground only between resume and pause.
        DataManager.getinstance().setAppInForeground(false);
        // Unregistering here pairs with registering in onResume; EventBus rejects a second
        // register of the same subscriber, so the two calls must stay balanced.
        EventBus.getDefault().unregister(this);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

        DataManager.getinstance().setAppInForeground(true);


        // Only these two actions reach notificationReceiver, and the receiver acts only on the
        // foreground one.
        IntentFilter filter = new IntentFilter();
        filter.addAction("BROADCAST_INTENT_PUSH_NOTIFICATION_BACKGROUND");
        filter.addAction("BROADCAST_INTENT_PUSH_NOTIFICATION_FOREGROUND");
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, filter);

        // Runs last, after the EventBus registration, so the state is checked on every return to
        // the screen and later status events can recheck it.
        checkRequirements();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /// *///////////////////
    /// ANDROID METHODS ///
    /// *///////////////////

    // broadcast the requirements status for request code 626
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code is handled only by super.
        switch (requestCode) {
            case 626:
                // RESULT_OK broadcasts REQUIREMENTS_OK and confirms with a short snackbar on the
                // content view. Any other result code, including a cancel, broadcasts
                // REQUIREMENTS_KO and shows no message.
                if (resultCode == Activity.RESULT_OK) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.tallevex.tippy.REQUIREMENTS_OK"));

                    Snackbar.make(this.findViewById(android.R.id.content), this.getResources().getString(R.string.service_running), Snackbar.LENGTH_SHORT).show();
                } else {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.tallevex.tippy.REQUIREMENTS_KO"));
                }
                break;
        }
    }

    /// *//////////////////////
    /// ANDROID CALLBACKS ///
    /// *//////////////////////

    /**
     * Manage any change in the bluetooth and GPS status
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothStatusEvent(IntValue event) {
        // Both handlers ignore the event payload and rerun the full check on the main thread,
        // because the dialog and the broadcasts touch the UI.
        this.checkRequirements();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGpsStatusEvent(Placeholder event) {
        this.checkRequirements();
    }

    /// *////////////
    /// DIALOGS ///
    /// *////////////

    public void checkRequirements() {
        // Every call broadcasts the current status, even when nothing changed, so listeners always
        // get the result of the latest check.
        if (!PermissionChecker.hasAllRequirements(this)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.tallevex.tippy.REQUIREMENTS_KO"));
            // A dialog already on screen is kept as it is, so repeated bluetooth or GPS events do
            // not stack several dialogs.
            if (this.requirementsDialog == null || !this.requirementsDialog.isShowing()) {
                MaterialAlertDialogBuilder requirementsDialogBuilder;

                requirementsDialogBuilder = new MaterialAlertDialogBuilder(this, R.style.customCornersTheme);

                // the first configuration shows the welcome title
                SharedPreferences applicationSharedPref = MyApplication.getApplicationSharedPreferences();
                // A missing key reads as true, so the welcome title appears on the first check
                // ever. The flag is written false right away, so later dialogs use the
                // configuration title; both variants show the same message.
                boolean isFirstTime = applicationSharedPref.getBoolean("UPREF_IS_FIRST_CONFIGURATION", true);

                if (isFirstTime) {
                    applicationSharedPref.edit().putBoolean("UPREF_IS_FIRST_CONFIGURATION", false).apply();

                    requirementsDialogBuilder.setTitle(this.getResources().getString(R.string.permission_dialog_welcome_title));
                    requirementsDialogBuilder.setMessage(this.getResources().getString(R.string.check_requirements_desc));
                } else {
                    requirementsDialogBuilder.setTitle(this.getResources().getString(R.string.permission_dialog_config_title));
                    requirementsDialogBuilder.setMessage(this.getResources().getString(R.string.check_requirements_desc));
                }

                requirementsDialogBuilder.setPositiveButton(this.getResources().getString(R.string.continue_label), new RequirementsDialogListener(this));
                requirementsDialogBuilder.setNegativeButton(this.getResources().getString(R.string.ignore), new ServiceUnavailableListener(this));
                // Because the dialog is not cancelable, it closes only through one of its two
                // buttons or through dismiss once the requirements are met.
                requirementsDialogBuilder.setCancelable(false);
                this.requirementsDialog = requirementsDialogBuilder.show();
            }
        } else {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.tallevex.tippy.REQUIREMENTS_OK"));

            // Closes the dialog automatically once the requirements are met, for example when a
            // status event arrives while it is open.
            if (this.requirementsDialog != null && this.requirementsDialog.isShowing()) {
                this.requirementsDialog.dismiss();
            }
        }
    }

    public final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The background action is registered in onResume but has no effect in this receiver.
            if (Objects.equals(intent.getAction(), "BROADCAST_INTENT_PUSH_NOTIFICATION_FOREGROUND")) {

                // récupère le message de la notif
                String message = intent.getStringExtra("FCM_NOTIFICATION_PARAMS");
                // show popup

                try {
                    try {
                        AppCompatDialog currentDialog = BaseAwareActivity.this.alertDialog;
                        // Dismissing first keeps at most one notification popup on screen. The old
                        // popup is dismissed even when the new message is empty.
                        if (currentDialog != null) {
                            currentDialog.dismiss();
                        }

                        // A null extra makes equals throw NullPointerException, which the catch
                        // below absorbs, so no new popup is built. An empty string also shows
                        // nothing.
                        if (!message.equals("")) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BaseAwareActivity.this);

                            alertDialogBuilder.setMessage(message);
                            alertDialogBuilder.setTitle(BaseAwareActivity.this.getResources().getString(R.string.notification_alert_box));
                            // The popup stays until OK is pressed; the OK listener receives this
                            // activity.
                            alertDialogBuilder.setCancelable(false);
                            ResetPendingClickListener okListener = new ResetPendingClickListener(BaseAwareActivity.this);
                            alertDialogBuilder.setPositiveButton("OK", okListener);

                            BaseAwareActivity.this.alertDialog = alertDialogBuilder.create();
                            BaseAwareActivity.this.alertDialog.show();
                        }
                    } catch (NullPointerException e) {
                    }
                } catch (IllegalArgumentException e) {
                }
            }
        }
    };
}
