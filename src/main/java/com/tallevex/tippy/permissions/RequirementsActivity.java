/*
 * Shows a checklist of device requirements: location, background location, exemption from
 * permission auto-revoke, GPS, Bluetooth and an auto-start power manager. refreshRequirementViews
 * walks PermissionChecker.requirements, inflates one row per code and gives each row's button a
 * listener built with this activity. onResume creates and registers two
 * PermissionBroadcastReceiver instances, for Bluetooth state and location provider changes, and
 * then rebuilds the rows. onPause unregisters the same two instances, so the calls must stay
 * paired. Once every requirement holds and powerManagerMissing is set, a single dialog replaces
 * the rows.
 */
package com.tallevex.tippy.permissions;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.permissions.AutoStartPermissionClickListener;
import app.permissions.BackgroundLocationClickListener;
import app.permissions.BluetoothEnableClickListener;
import app.permissions.DialogSetupRunnable;
import app.permissions.FinishClickListener;
import app.permissions.FinishWithResultListener;
import app.permissions.LocationRationaleClickListener;
import app.permissions.LocationSettingsClickListener;
import app.permissions.PermissionBroadcastReceiver;
import app.permissions.PermissionChecker;
import app.permissions.RevokedPermissionClickListener;
import app.permissions.ShowMessageClickListener;
import app.util.AutoStartIntents;
import app.util.NetworkUtils;

import com.tallevex.tippy.R;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * @brief RequirementsActivity is used only for to check if all required permissions are provided
 */
public class RequirementsActivity extends AppCompatActivity {

    public static final String TAG = RequirementsActivity.class.getSimpleName();
    public Activity activity;

    /**
     * A new instance is created on every onResume, and onPause unregisters the instances that the
     * latest onResume stored here.
     */
    public BroadcastReceiver bluetoothStateReceiver;
    public BroadcastReceiver locationReceiver;

    /**
     * Removes all rows from activity_requirements_main and adds them again from current device
     * state, so it can be called repeatedly. Rows appear in the order of
     * PermissionChecker.requirements, except for one case: when no auto-start intent resolves, the
     * power manager row is dropped.
     */
    public final void refreshRequirementViews() {
        // All requirements are met at this point
        if (PermissionChecker.hasAllRequirements(this) && powerManagerMissing) {
            // powerManagerMissing is only set inside the loop below. The first refresh after the
            // activity is created therefore always draws rows, and this dialog can only appear
            // from a later refresh.
            MaterialAlertDialogBuilder builder;
            builder = new MaterialAlertDialogBuilder(this, R.style.customCornersTheme);
            builder.setMessage(getResources().getText(R.string.app_is_ready_to_be_used));
            builder.setPositiveButton(getResources().getString(android.R.string.ok), new FinishWithResultListener(this));
            builder.setCancelable(false);
            // Back presses and outside touches cannot dismiss the dialog, so its OK button,
            // handled by FinishWithResultListener, is the only way out.
            builder.show();
            // Returns before the row container is cleared, so the previously drawn rows stay
            // behind the dialog.
            return;
        }

        // Refresh views
        ((ViewGroup) findViewById(R.id.activity_requirements_main)).removeAllViews();
        // Each code matches one case of the switch below: 1 location, 2 background location, 3
        // revoked permissions, 4 GPS, 5 Bluetooth, 6 power manager. Any other code still gets a
        // row with the layout's default texts and an empty info message.
        for (int requirement : PermissionChecker.requirements) {
            // Power manager requirement
            if (requirement == 6) {
                // If no auto-start intent resolves, the power manager requirement is skipped
                boolean intentWhiteListed = false;
                // The search stops at the first intent that some installed activity can handle
                // with MATCH_DEFAULT_ONLY.
                for (Intent intent : AutoStartIntents.INTENTS) {
                    if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        intentWhiteListed = true;
                        break;
                    }
                }

                // No row is added for the power manager here, and the flag stays true from now on
                // because nothing in the class sets it back to false.
                if (!intentWhiteListed) {
                    powerManagerMissing = true;
                    continue;
                }
            }

            // The row is inflated without a parent, so the root's XML layout attributes are
            // dropped and addView gives it default layout parameters.
            View view = getLayoutInflater().inflate(R.layout.item_requirements_layout, null);
            // Each row gets a unique id, so several copies of the same layout do not share one id
            // inside the container.
            view.setId(View.generateViewId());
            ((ViewGroup)findViewById(R.id.activity_requirements_main)).addView(view);

            // These casts depend on the item layout's child order. Child 0 is a group holding the
            // title text and the info icon, child 1 is the description, and child 2 is the button.
            // Reordering the XML breaks the casts.
            ViewGroup _viewGroup = (ViewGroup)view;
            TextView _viewGroupLine1Text = (TextView)((ViewGroup) _viewGroup.getChildAt(0)).getChildAt(0);
            ImageView _viewGroupLine1InfoIcon = (ImageView)((ViewGroup) _viewGroup.getChildAt(0)).getChildAt(1);
            TextView _viewGroupLine2Text = (TextView)_viewGroup.getChildAt(1);
            Button _viewGroupLine3FixButton = (Button)_viewGroup.getChildAt(2);

            // This stays empty for an unknown code, and the info icon then shows an empty message.
            String dialogText = "";

            switch (requirement) {
                case 1: // location permission
                    _viewGroupLine1Text.setText(getResources().getString(R.string.location_permission));
                    _viewGroupLine2Text.setText(getResources().getText(R.string.location_permission_desc_short));
                    _viewGroupLine3FixButton.setText(getResources().getString(R.string.grant));
                    // The longer explanation replaces this text when
                    // NetworkUtils.requirePermissionRationale returns true.
                    dialogText = getResources().getString(R.string.location_permission_desc_before_sdk_29);
                    if (NetworkUtils.requirePermissionRationale()) {
                        dialogText = getResources().getString(R.string.location_permission_desc);
                    }
                    // Runtime permissions start at API 23. On older systems the button keeps the
                    // "grant" text but gets no listener, so tapping it does nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            _viewGroupLine3FixButton.setOnClickListener(new LocationRationaleClickListener(this, dialogText));
                        } else {
                            // A met requirement greys its button out the same way in every case:
                            // status text, not clickable, alpha 0.2.
                            _viewGroupLine3FixButton.setText(getResources().getString(R.string.granted));
                            _viewGroupLine3FixButton.setClickable(false);
                            _viewGroupLine3FixButton.setAlpha(0.2f);
                        }
                    }
                    break;
                case 2: // background location permission
                    _viewGroupLine1Text.setText(getResources().getString(R.string.location_permission_background));
                    _viewGroupLine2Text.setText(getResources().getString(R.string.location_permission_background_desc_short));
                    _viewGroupLine3FixButton.setText(getResources().getString(R.string.grant));
                    // Background location is a separate permission from API 29 (Q). Below that the
                    // row is shown with no listener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            _viewGroupLine3FixButton.setOnClickListener(new BackgroundLocationClickListener(this));
                        } else {
                            _viewGroupLine3FixButton.setText(getResources().getString(R.string.granted));
                            _viewGroupLine3FixButton.setClickable(false);
                            _viewGroupLine3FixButton.setAlpha(0.2f);
                        }
                    }
                    dialogText = String.format(getResources().getString(R.string.location_permission_background_desc), getResources().getString(R.string.app_name));
                    break;
                case 3: // revoked permissions
                    _viewGroupLine1Text.setText(getResources().getString(R.string.location_permission_revocation));
                    _viewGroupLine2Text.setText(getResources().getString(R.string.location_permission_revocation_desc_short));
                    // isAutoRevokeWhitelisted exists from API 30 (R). True means the app is exempt
                    // from auto-revoke. On older systems the row is always shown as activated.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (!getPackageManager().isAutoRevokeWhitelisted()) {
                            _viewGroupLine3FixButton.setOnClickListener(new RevokedPermissionClickListener(this));
                        } else {
                            _viewGroupLine3FixButton.setText(getResources().getString(R.string.activated));
                            _viewGroupLine3FixButton.setClickable(false);
                            _viewGroupLine3FixButton.setAlpha(0.2f);
                        }
                    } else {
                        _viewGroupLine3FixButton.setText(getResources().getString(R.string.activated));
                        _viewGroupLine3FixButton.setClickable(false);
                        _viewGroupLine3FixButton.setAlpha(0.2f);
                    }
                    dialogText = String.format(getResources().getString(R.string.location_permission_revocation_desc), getResources().getString(R.string.app_name));
                    break;
                case 4: // GPS
                    _viewGroupLine1Text.setText(getResources().getString(R.string.gps));
                    _viewGroupLine2Text.setText(getResources().getString(R.string.permission_gps_desc_short));
                    // When location is off, the button opens LocationSettingsClickListener.
                    // Otherwise it is greyed out.
                    boolean isLocationEnabled = PermissionChecker.isLocationEnabled(this);
                    if (!isLocationEnabled) {
                        _viewGroupLine3FixButton.setOnClickListener(new LocationSettingsClickListener(this));
                    }
                    else {
                        _viewGroupLine3FixButton.setText(getResources().getString(R.string.activated));
                        _viewGroupLine3FixButton.setClickable(false);
                        _viewGroupLine3FixButton.setAlpha(0.2f);
                    }
                    dialogText = getResources().getString(R.string.permission_gps_desc);
                    break;
                case 5: // Bluetooth
                    _viewGroupLine1Text.setText(getResources().getString(R.string.bluetooth));
                    _viewGroupLine2Text.setText(String.format(getResources().getString(R.string.permission_bluetooth_desc_short), getResources().getString(R.string.app_name)));
                    // getDefaultAdapter returns null on a device without Bluetooth. That case
                    // falls to the else branch, so the button still gets the enable listener.
                    if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        _viewGroupLine3FixButton.setText(getResources().getString(R.string.activated));
                        _viewGroupLine3FixButton.setClickable(false);
                        _viewGroupLine3FixButton.setAlpha(0.2f);
                    } else {
                        _viewGroupLine3FixButton.setOnClickListener(new BluetoothEnableClickListener(this));
                    }
                    dialogText = String.format(getResources().getString(R.string.permission_bluetooth_desc), getResources().getString(R.string.app_name));
                    break;
                // This case is only reached when an auto-start intent resolved above. Its button
                // has no satisfied state and is always active.
                case 6: // power manager
                    _viewGroupLine1Text.setText(getResources().getString(R.string.power_manager_permission));
                    _viewGroupLine2Text.setText(getResources().getString(R.string.power_manager_permission_desc_short));
                    _viewGroupLine3FixButton.setText(getResources().getString(R.string.check));
                    _viewGroupLine3FixButton.setOnClickListener(new AutoStartPermissionClickListener(this));
                    dialogText = getResources().getString(R.string.power_manager_permission_desc);
                    break;
            }

            // Every row, including unknown codes, opens its dialogText from the info icon.
            _viewGroupLine1InfoIcon.setOnClickListener(new ShowMessageClickListener(this, dialogText));
        }
    }

    /**
     * Set only by refreshRequirementViews when no auto-start intent resolves. Nothing in the class
     * resets it.
     */
    public boolean powerManagerMissing = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requirements);
        // Keeps a reference to this activity in the public activity field.
        activity = this;
        // noinspection ConstantConditions
        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        if (tb != null) {
            // noinspection ConstantConditions
            getDelegate().setSupportActionBar(tb);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                // The back button is looked up and wired only when both the toolbar and the
                // support action bar exist.
                ImageView back_btn = findViewById(R.id.widgetToolbar_leftButton);
                back_btn.setOnClickListener(new FinishClickListener(this));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter;

        // Registering before the refresh below means a Bluetooth or location change that happens
        // while the rows are being rebuilt is still delivered.
        bluetoothStateReceiver = new PermissionBroadcastReceiver(this);
        intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, intentFilter);

        locationReceiver = new PermissionBroadcastReceiver(this);
        intentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(locationReceiver, intentFilter);

        // Rebuilding on every resume picks up changes the user made in system settings while this
        // screen was paused.
        refreshRequirementViews();
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this relies on onResume having run before each onPause.
        unregisterReceiver(locationReceiver);
        unregisterReceiver(bluetoothStateReceiver);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 falls through into code 2 and both are handled alike. Only the first
        // entry of grantResults is checked, and an empty array, as for a cancelled request, does
        // nothing.
        switch (requestCode) {
            case 1:
            case 2: {
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // runOnUiThread runs the runnable immediately when already on the UI thread
                    // and posts it otherwise.
                    runOnUiThread(new DialogSetupRunnable(this));
                }
            }
        }
    }
}
