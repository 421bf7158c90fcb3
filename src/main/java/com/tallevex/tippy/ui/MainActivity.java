/*
 * Drives the app's home screen: it lists the devices held in the DataManager singleton's tippy
 * data set and repaints each row as local broadcasts report connection, seat, battery and alarm
 * changes. onCreate must run first: it binds the views, registers actionReceiver, loads the auth
 * and push tokens, chooses between a server download and the locally stored devices, may start a
 * privacy check and a rating dialog, and starts AppForegroundService; onDestroy unregisters the
 * receiver. Background work reports back through onResult and launched screens through
 * onActivityResult, and both can end in refreshTippyList, which rebuilds the adapter over the
 * shared data set. Alarm state is mirrored by an SmsAlarmDialog that is shown, re-shown on resume
 * and dismissed from several paths.
 */
package com.tallevex.tippy.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.ApiRequests;
import app.api.AuthorizedPutRequest;
import app.api.PrivacyUpdateErrorListener;
import app.api.PrivacyUpdateListener;
import app.api.VolleyHelper;
import app.callback.ResultCallback;
import fota.RestoreDialogHelper;
import app.notice.message.EmptyMessage;
import app.ui.DefaultDialogListener;
import app.ui.DismissFragmentRunnable;
import app.ui.FragmentMessageRunnable;
import app.ui.HideViewRunnable;
import app.ui.MainActivityDialogCallback;
import app.ui.PrimaryDialogDismissListener;
import app.ui.PrivacyDisclaimerClickListener;
import app.ui.PrivacyFetchThread;
import app.ui.SecondaryDialogDismissListener;
import app.ui.TippyListItemClickListener;
import app.ui.TippysFetchThread;
import app.ui.dialog.BrokenDeviceDialog;
import app.ui.dialog.SmsAlarmDialog;
import app.ui.dialog.TippyArrayAdapter;
import app.ui.dialog.TutorialDialog;
import app.util.NetworkUtils;
import app.rating.dialog.RatingDialog;
import app.support.logging.report.ErrorReporter;
import shared.util.time.TimeUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import com.tallevex.tippy.MyApplication;
import com.tallevex.tippy.R;
import com.tallevex.tippy.ble.AppForegroundService;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.Tippy;
import com.tallevex.tippy.model.User;
import com.tallevex.tippy.ui.base.BaseAwareActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseAwareActivity implements ResultCallback, SmsAlarmDialog.SmsAlarmListener, BrokenDeviceDialog.BrokenDeviceListener {

    public static final String TAG = MainActivity.class.getSimpleName();
    public ImageButton addTippyButton;
    public ImageView addTippyImage;
    /**
     * Null until the first refreshTippyList call looks it up; actionReceiver checks it for null
     * before touching any row.
     */
    public ListView tippyListView;
    public LinearLayout noTippyLayout;
    public RelativeLayout loadingLayout;
    /**
     * Set to this at the start of onCreate and used as the Context for intents, adapters and
     * network checks; the privacy thread casts it back to ResultCallback.
     */
    public Activity hostActivity;
    /**
     * Created at the end of onCreate for AppForegroundService and reused by the
     * stop-background-service broadcast to stop that same service.
     */
    public Intent serviceIntent;
    /**
     * Holds the last SmsAlarmDialog created by showAlarmFragment; onResume checks isAdded on it so
     * a second alarm dialog is not stacked on top.
     */
    public SmsAlarmDialog alarmFragment;
    /**
     * Replaced by a new adapter on every refreshTippyList call; onBrokenStatusChangeEvent only
     * notifies it once one exists.
     */
    public TippyArrayAdapter tippyAdapter;

    /**
     * Receives the local broadcasts registered in onCreate. Each intent passes through two
     * independent stages: when it carries a device address, the matching list row is restyled for
     * the action, then a second switch runs side effects such as dialogs and service shutdown, so
     * one action like ACTION_START_ALARM_MODE both repaints a row and opens a dialog.
     */
    public final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // An intent without an action is ignored entirely, since both switches key on it and
            // switching on a null string would throw.
            if (action == null) return;

            // Device-specific actions carry the device address in this extra; without it only the
            // second switch runs.
            final String macAddress = intent.getStringExtra("PARAMS_TIPPY_ADDRESS");
            if (macAddress != null) {
                int index = 0;
                Tippy current = null;
                // Linear search that counts the entries before the first device whose address
                // equals the extra; when none matches, current stays null and index ends at the
                // list size, so no row is touched.
                Iterator<Tippy> iterator = DataManager.getinstance().getTippyDataSet().iterator();
                while(iterator.hasNext()) {
                    Tippy tippy = iterator.next();
                    if (tippy.getMac_address().equals(macAddress)) {
                        current = tippy;
                        break;
                    }

                    ++index;
                }

                // index is used as a child position of the ListView, so a row is restyled only
                // when a child view exists at that position; otherwise the update for this
                // broadcast is dropped.
                if (current != null && tippyListView != null && tippyListView.getChildAt(index) != null) {

                    ConstraintLayout mainListItemLayout = tippyListView.getChildAt(index).findViewById(
                            R.id.listTippyItem_main);
                    ImageView picture = tippyListView.getChildAt(index).findViewById(
                            R.id.listTippyItem_img);
                    ImageView status_icon = tippyListView.getChildAt(index).findViewById(
                            R.id.listTippyItem_status_icon);
                    ImageView battery_icon = tippyListView.getChildAt(index).findViewById(
                            R.id.listTippyItem_battery_icon);
                    TextView txt_child_name = tippyListView.getChildAt(index).findViewById(
                            R.id.listTippyItem_txt_name);
                    TextView txt_connection_status = tippyListView.getChildAt(index).findViewById(
                            R.id.listTippyItem_txt_connection_status);
                    TextView txt_child_status = tippyListView.getChildAt(index).findViewById(
                            R.id.listTippyItem_txt_child_status);

                    if (tippyListView != null && tippyListView.getChildAt(index) != null) {

                        // Loaded for every matched row but started only in the alarm cases.
                        Animation shake = AnimationUtils.loadAnimation(MainActivity.this, R.anim.shake);

                        switch (action) {
                            // Both alarm actions paint the row the same way; they differ only in
                            // the second switch, where just ACTION_START_ALARM_MODE opens the
                            // alarm dialog.
                            case "ACTION_START_ALARM_MODE":
                            case "ACTION_START_ALARM_MODE_NO_DIALOG":
                                mainListItemLayout.setBackgroundColor(getResources().getColor(R.color.tippy_allarmed));
                                picture.setImageDrawable(getResources().getDrawable(R.drawable.ic_tippy_seat_white));
                                status_icon.setImageDrawable(getResources().getDrawable(R.drawable.icona_attenzione));
                                txt_connection_status.setText(getString(R.string.disconnected));
                                txt_child_status.setText(getString(R.string.child_sitting));
                                // The battery icon is hidden outright in the alarm and
                                // disconnected states, whatever the device's last known battery
                                // level.
                                battery_icon.setVisibility(View.GONE);

                                mainListItemLayout.startAnimation(shake);

                                txt_child_name.setTextColor(getResources().getColor(R.color.pure_white));
                                txt_connection_status.setTextColor(getResources().getColor(R.color.pure_white));
                                txt_child_status.setTextColor(getResources().getColor(R.color.pure_white));

                                break;
                            // Disconnected state: grey styling, no status icon (resource 0 clears
                            // the image) and an empty child-status text.
                            case "ACTION_START_DISCONNECTED_MODE":
                                mainListItemLayout.setBackgroundColor(getResources().getColor(R.color.tippy_disconnected));
                                picture.setImageDrawable(getResources().getDrawable(R.drawable.ic_tippy_seat_grey));
                                status_icon.setImageResource(0);
                                txt_connection_status.setText(getString(R.string.disconnected));
                                txt_child_status.setText("");
                                battery_icon.setVisibility(View.GONE);

                                txt_child_name.setTextColor(getResources().getColor(R.color.grey_500));
                                txt_connection_status.setTextColor(getResources().getColor(R.color.grey_500));
                                txt_child_status.setTextColor(getResources().getColor(R.color.grey_500));

                                break;
                            // The three connected actions share the same colors and check icon;
                            // they differ in the seat picture and in whether the child-sitting
                            // text is shown, and each re-evaluates the battery icon from the
                            // device model.
                            case "ACTION_START_CONNECTED_MODE":
                                mainListItemLayout.setBackgroundColor(getResources().getColor(R.color.tippy_connected));
                                picture.setImageDrawable(getResources().getDrawable(R.drawable.ic_tippy_seat_empty));
                                status_icon.setImageDrawable(getResources().getDrawable(R.drawable.icona_spunta));
                                txt_connection_status.setText(getString(R.string.connected));
                                txt_child_status.setText("");

                                txt_child_name.setTextColor(getResources().getColor(R.color.primary));
                                txt_connection_status.setTextColor(getResources().getColor(R.color.primary));
                                txt_child_status.setTextColor(getResources().getColor(R.color.primary));

                                updateBatteryIcon(battery_icon, current);

                                break;
                            case "ACTION_START_CONNECTED_SEATED_MODE":
                                mainListItemLayout.setBackgroundColor(getResources().getColor(R.color.tippy_connected));
                                picture.setImageDrawable(getResources().getDrawable(R.drawable.ic_tippy_seat_child_sitted));
                                status_icon.setImageDrawable(getResources().getDrawable(R.drawable.icona_spunta));
                                txt_connection_status.setText(getString(R.string.connected));
                                txt_child_status.setText(getString(R.string.child_sitting));

                                txt_child_name.setTextColor(getResources().getColor(R.color.primary));
                                txt_connection_status.setTextColor(getResources().getColor(R.color.primary));
                                txt_child_status.setTextColor(getResources().getColor(R.color.primary));

                                updateBatteryIcon(battery_icon, current);

                                break;
                            // A battery reading changes only the battery icon and leaves the rest
                            // of the row's styling as it was.
                            case "ACTION_BATTERY_READ":
                                updateBatteryIcon(battery_icon, current);
                                break;
                            case "ACTION_START_CONNECTED_NOT_SEAT_MODE":
                                mainListItemLayout.setBackgroundColor(getResources().getColor(R.color.tippy_connected));
                                picture.setImageDrawable(getResources().getDrawable(R.drawable.ic_tippy_seat_empty));
                                status_icon.setImageDrawable(getResources().getDrawable(R.drawable.icona_spunta));
                                txt_connection_status.setText(getString(R.string.connected));
                                txt_child_status.setText("");

                                txt_child_name.setTextColor(getResources().getColor(R.color.primary));
                                txt_connection_status.setTextColor(getResources().getColor(R.color.primary));
                                txt_child_status.setTextColor(getResources().getColor(R.color.primary));

                                updateBatteryIcon(battery_icon, current);

                                break;
                        }
                    }
                }
            }

            // Runs for every action, whether or not a row was found and restyled above.
            switch (action) {
                case "ACTION_UPDATE_UI_ON_MODEL_CHANGE":
                    // A model change rebuilds the whole adapter from the data set instead of
                    // patching a single row.
                    refreshTippyList();
                    break;

                case "ACTION_START_ALARM_MODE":
                case "ACTION_START_ALARM_MODE_NO_DIALOG":
                    // The NO_DIALOG variant reaches this case only after its row styling above;
                    // the alarm dialog is shown for the plain variant alone.
                    if (action.equals("ACTION_START_ALARM_MODE")) {
                        showAlarmFragment();
                    }
                    break;
                case "com.tallevex.tippy.ble.STOP_BACKGROUND_SERVICE":
                    // The local STOP_SERVICE broadcast goes out before stopService is called;
                    // finishAffinity then closes this activity and the activities below it in the
                    // task that share its affinity.
                    sendLocalBroadcast("com.tallevex.tippy.ble.STOP_SERVICE");
                    hostActivity.stopService(serviceIntent);
                    hostActivity.finishAffinity();
                    break;
                case "com.tallevex.tippy.ble.STOP_ALARM_RINGTONE":
                case "com.tallevex.tippy.ble.STOP_ALARM_SMS":
                    // The alarm dialog is found by the class-name tag that showAlarmFragment uses;
                    // dismissAllowingStateLoss lets this work even after the activity state has
                    // been saved, and nothing is done once the activity is finishing.
                    final SmsAlarmDialog fragment = (SmsAlarmDialog) getSupportFragmentManager().findFragmentByTag(SmsAlarmDialog.class.getSimpleName());
                    if (!isFinishing()) {
                        if (fragment != null) {
                            fragment.dismissAllowingStateLoss();
                        }
                    }
                    break;
                case "com.tallevex.tippy.ble.SMS_STATUS":
                    // The status text travels in an extra keyed with the same string as the
                    // action; it is null if the sender did not set that extra.
                    final String message = intent.getStringExtra("com.tallevex.tippy.ble.SMS_STATUS");
                    sendLocalBroadcast("com.tallevex.tippy.ble.SHOW_STOP_SOUND_NOTIFICATION");
                    runOnUiThread(new FragmentMessageRunnable(MainActivity.this, message));
                    break;
                // Requires the address extra; without it this case does nothing.
                case "ACTION_BROKEN_DEVICE_FOUND":
                    if (macAddress != null) {
                        // Any broken-device dialog still visible is removed before the restore
                        // dialog opens.
                        dismissDialogFragment();

                        DataManager dataManager = DataManager.getinstance();

                        String real_mac;

                        // The stored address is looked up with the last octet decremented
                        if (!TextUtils.isEmpty(macAddress)) {
                            // The last colon-separated section must parse as hex, otherwise
                            // Integer.valueOf throws NumberFormatException and the exception
                            // leaves onReceive.
                            String[] sections = macAddress.split(":");
                            String lastSection = sections[sections.length - 1];
                            // The broadcast address is turned into the stored one by
                            // subtracting one from the last hex octet, rebuilt as two hex
                            // digits: "…:1B" becomes "…:1A", "…:10" becomes "…:0F", "…:00"
                            // becomes "…:FF" and "…:FF" becomes "…:FE".
                            int beforeLastInt = (Integer.valueOf(lastSection, 16) - 1);
                            sections[sections.length - 1] = String.format("%02X", beforeLastInt & 0xFF);
                            if (sections.length <= 0) {
                                real_mac = "";
                            } else {
                                // Rejoins the sections with colons in their original order, so
                                // only the last octet differs from the broadcast address; an
                                // address without colons is a single section and becomes its
                                // decremented value alone.
                                StringBuilder builder = new StringBuilder();
                                for (int i = 0; i < sections.length; i++) {
                                    builder.append(sections[i]);
                                    if (i != sections.length - 1) {
                                        builder.append(":");
                                    }
                                }
                                real_mac = builder.toString();
                            }
                        } else
                            real_mac = macAddress;

                        // The adjusted address serves only for the lookup; the restore dialog
                        // still receives the address as broadcast, together with the found
                        // device's serial number, or an empty string when no stored device
                        // matches.
                        Tippy t = dataManager.getTippyWithMacAddress(real_mac);
                        if(t != null)
                            RestoreDialogHelper.showRestoreDialog(hostActivity, macAddress, t.getSerial_number());
                        else
                            RestoreDialogHelper.showRestoreDialog(hostActivity, macAddress, "");
                    }

                    break;
                // A device reaching connected mode also posts a DismissFragmentRunnable on the UI
                // thread, in addition to the row repaint done above.
                case "ACTION_START_CONNECTED_MODE":
                    final FragmentManager fragmentManager = getSupportFragmentManager();
                    runOnUiThread(new DismissFragmentRunnable(MainActivity.this, fragmentManager));
                    break;
            }
        }
    };


    /**
     * actionReceiver is also registered for STOP_ALARM_SMS, so this broadcast comes back to this
     * activity and dismisses the alarm dialog there.
     */
    @Override
    public void onSmsAlarmCancelled() {
        sendLocalBroadcast("com.tallevex.tippy.ble.STOP_ALARM_SMS");
    }

    @Override
    public void onSmsAlarmStopped() {
        // STOP_ALARM_RINGTONE likewise loops back into actionReceiver, which dismisses the alarm
        // dialog.
        sendLocalBroadcast("com.tallevex.tippy.ble.STOP_ALARM_RINGTONE");

        // Every device in the shared data set is marked as not alarmed, which also lets the
        // download check in a later onCreate go ahead.
        for (Tippy tippy : DataManager.getinstance().getTippyDataSet()) {
            tippy.setAllarmed(false);
        }
    }

    /**
     * Sends an intent carrying only the action, without extras, through LocalBroadcastManager, so
     * only receivers registered in this app process get it; actionReceiver itself receives any
     * action listed in its filter.
     */
    public final void sendLocalBroadcast(String action){
        Intent toServiceIntent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(toServiceIntent);
    }

    /**
     * Used when a broken device is found and when the broken status changes. Only a dialog tagged
     * with the class name and currently visible is removed; commitAllowingStateLoss lets the
     * removal go ahead after onSaveInstanceState instead of throwing.
     */
    public final void dismissDialogFragment(){
        final BrokenDeviceDialog brokenDeviceDialog = (BrokenDeviceDialog) this.getSupportFragmentManager().findFragmentByTag(BrokenDeviceDialog.class.getSimpleName());
        if(brokenDeviceDialog != null){
            if(brokenDeviceDialog.isVisible()){
                final FragmentManager manager = this.getSupportFragmentManager();
                final FragmentTransaction transaction = manager.beginTransaction();
                transaction.remove(brokenDeviceDialog);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Shows the icon only when a device is given and its level is not -1; a null device or a level
     * of -1 hides it. Levels above 20 get the full icon, so 21 shows full and 20 shows low.
     */
    public final void updateBatteryIcon(ImageView battery_icon, Tippy current){
        if (current != null && current.getBatteryLevel() != -1) {
            battery_icon.setVisibility(View.VISIBLE);
            if (current.getBatteryLevel() > 20)
                battery_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_full));
            else
                battery_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_low));
        } else
            battery_icon.setVisibility(View.GONE);
    }

    /**
     * Called by a row tap before the device screen opens: a broken-device dialog still on screen is
     * removed first.
     */
    @Override
    public void onOptionSelected(int position) {
        Intent intent = new Intent(hostActivity, TippyActivity.class);

        // position indexes the shared data set directly, so it must be within its bounds or get
        // throws IndexOutOfBoundsException.
        intent.putExtra("extra.mac_address", DataManager.getinstance().getTippyDataSet().get(position).getMac_address());

        // Request code 1001 is the one onActivityResult answers with a list refresh on RESULT_OK.
        startActivityForResult(intent, 1001);
    }

    /**
     * Displays the SMS alarm dialog
     */
    public final void showAlarmFragment() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        // A previous alarm dialog with the same tag is removed in the same transaction that adds
        // the new one, so at most one stays under that tag.
        final Fragment previousFragment = getSupportFragmentManager().findFragmentByTag(SmsAlarmDialog.class.getSimpleName());

        if (previousFragment != null) {
            transaction.remove(previousFragment);
        }

        transaction.addToBackStack(null);

        try {
            alarmFragment = new SmsAlarmDialog();
            // Not cancelable, so back presses and outside taps do not close it; it is closed by
            // dismissal calls such as those in actionReceiver.
            alarmFragment.setCancelable(false);

            // show commits the passed transaction; an IllegalStateException, for example from a
            // commit after state was saved, is swallowed, leaving alarmFragment on an instance
            // that was never added, so onResume tries again while the app is in alarm mode.
            alarmFragment.show(transaction, SmsAlarmDialog.class.getSimpleName());
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Assigned before anything else reads it; the listeners, the receiver and the threads
        // started below rely on it.
        hostActivity = this;

        final Toolbar toolbar = findViewById(R.id.activityMain_toolbar);
        setSupportActionBar(toolbar);

        if (toolbar != null) {
            getDelegate().setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }

        noTippyLayout = findViewById(R.id.activityMain_noTippyLayout);
        loadingLayout = findViewById(R.id.activityMain_loadingLayout);
        addTippyImage = findViewById(R.id.activityMain_noTippyLayout_addTippyImg);

        ImageButton settingsButton = findViewById(R.id.widgetToolbar_leftButton);
        addTippyButton = findViewById(R.id.widgetToolbar_rightButton);
        final ButtonClickListener buttonClickListener = new ButtonClickListener();
        settingsButton.setOnClickListener(buttonClickListener);
        addTippyButton.setOnClickListener(buttonClickListener);
        addTippyImage.setOnClickListener(buttonClickListener);

        // The first stored user, if any, becomes the current user; with no stored users the
        // current user is left unchanged.
        List<User> users = User.find(User.class, null);
        if(!users.isEmpty()){
            DataManager.getinstance().setCurrentUser(users.get(0));
        }

        // This list must match the cases handled in actionReceiver: an action missing here never
        // reaches it, even when sent through sendLocalBroadcast.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_UPDATE_UI_ON_MODEL_CHANGE");
        intentFilter.addAction("ACTION_START_ALARM_MODE");
        intentFilter.addAction("ACTION_START_ALARM_MODE_NO_DIALOG");
        intentFilter.addAction("ACTION_START_DISCONNECTED_MODE");
        intentFilter.addAction("ACTION_START_CONNECTED_MODE");
        intentFilter.addAction("ACTION_START_CONNECTED_SEATED_MODE");
        intentFilter.addAction("ACTION_START_CONNECTED_NOT_SEAT_MODE");
        intentFilter.addAction("com.tallevex.tippy.ble.STOP_ALARM_SMS");
        intentFilter.addAction("com.tallevex.tippy.ble.STOP_ALARM_RINGTONE");
        intentFilter.addAction("com.tallevex.tippy.ble.STOP_BACKGROUND_SERVICE");
        intentFilter.addAction("com.tallevex.tippy.ble.SMS_STATUS");
        intentFilter.addAction("ACTION_BATTERY_READ");
        intentFilter.addAction("ACTION_BROKEN_DEVICE_FOUND");

        // Registered for the activity's whole lifetime and paired with the unregister call in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.actionReceiver, intentFilter);

        SharedPreferences sharedPreferences = getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE);
        if(sharedPreferences != null ) {

            // The stored JWT is loaded only when none is held in memory; a missing preference
            // yields the marker NOT_SET.
            if( DataManager.getinstance().getJWT_Token() == null ){
                String token = sharedPreferences.getString("JWT_TOKEN_STRING_PREFERENCES", "NOT_SET");
                DataManager.getinstance().setJWT_Token(token);
            }

            // A NOT_SET or empty token triggers logout; onCreate still continues with the
            // remaining steps after that call.
            if( DataManager.getinstance().getJWT_Token().equals("NOT_SET") || TextUtils.isEmpty(DataManager.getinstance().getJWT_Token()) ){
                MyApplication.logout(this);
            }

            // An empty stored push token is replaced by a fresh one from FirebaseInstanceId, which
            // is registered with the backend and saved; a non-empty one is registered again only
            // while IS_FCM_TOKEN_STORED_IN_DB is false, a flag this class only reads.
            String token = sharedPreferences.getString("FCM_TOKEN_STRING_PREFERENCES", "");
            DataManager.getinstance().setFCM_Token(token);

            if (token != null) {
                if (token.equals("")) {

                    String refreshedToken = FirebaseInstanceId.getInstance().getToken();

                    if(refreshedToken != null && !refreshedToken.equals("")){
                        ApiRequests.registerFcmToken(refreshedToken, hostActivity);

                        // Store the new FCM token in the shared preferences
                        final SharedPreferences sp = getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE);
                        final SharedPreferences.Editor editor = sp.edit();
                        editor.putString("FCM_TOKEN_STRING_PREFERENCES", refreshedToken);
                        editor.apply();
                    }
                } else {
                    if(!sharedPreferences.getBoolean("IS_FCM_TOKEN_STORED_IN_DB", false)){
                        ApiRequests.registerFcmToken(token, hostActivity);
                    }
                }
            }
        }

        sharedPreferences = getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE);
        if(sharedPreferences != null ){
            // The first-access flag is cleared before the tutorial check, so this block runs once
            // until USER_PREFERENCES is cleared, and the tutorial opens only if the
            // application-wide UPREF_ARE_TUTORIAL_SHOWN flag is still false.
            if(sharedPreferences.getBoolean("IS_USER_FIRST_ACCESS", true)){
                final SharedPreferences.Editor editor = hostActivity.getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE).edit();
                editor.putBoolean("IS_USER_FIRST_ACCESS", false);
                editor.apply();

                if(!MyApplication.getApplicationSharedPreferences().getBoolean("UPREF_ARE_TUTORIAL_SHOWN", false)){
                    // The tutorial flag is saved before the dialog opens, so the tutorial is not
                    // offered again even if it is dismissed at once.
                    MyApplication.getApplicationSharedPreferences().edit().putBoolean("UPREF_ARE_TUTORIAL_SHOWN", true).apply();
                    final TutorialDialog tutorialDialog = new TutorialDialog();
                    tutorialDialog.show(getSupportFragmentManager(), TutorialDialog.class.getSimpleName());
                    if (tutorialDialog.getView() != null)
                        tutorialDialog.getView().bringToFront();
                }
            }
        }

        // No download while a tippy is alarmed
        boolean forceDownload = true;
        // Any alarmed device blocks the download, so a server refresh does not replace the data
        // set while an alarm is active.
        if (DataManager.getinstance().getTippyDataSet() != null) {
            for (Tippy tippy : DataManager.getinstance().getTippyDataSet()) {
                if (tippy.isAllarmed()) {
                    forceDownload = false;
                    break;
                }
            }
        }

        if (forceDownload) {
            long lastFetchDateTimeStamp = MyApplication.getApplicationSharedPreferences().getLong("SP_LAST_DATA_DOWNLOAD_EPOCH", 0L);
            long currentTimestamp = TimeUtils.currentTimestamp();
            // Downloads are throttled: with a last download at 1000 and now 1030, the difference
            // 30 is below 60, so the local store is used; at 1061 the download runs. The local
            // store is loaded only when the in-memory list is empty.
            if (currentTimestamp - lastFetchDateTimeStamp < 60L) {
                if (DataManager.getinstance().getTippyDataSet().isEmpty()) {
                    DataManager.getinstance().setTippyDataSet(Tippy.listAll(Tippy.class));
                }
                forceDownload = false;
            }
        }

        if(!forceDownload) {
            refreshTippyList();
        } else {
            if (NetworkUtils.isNetworkAvailable(hostActivity)) {
                loadingLayout.setVisibility(View.VISIBLE);
                new TippysFetchThread(this).start();

                // The timestamp is saved when the fetch starts, not when it succeeds, so a failed
                // download still holds off the next one for the same 60-unit window.
                MyApplication.getApplicationSharedPreferences().edit().putLong("SP_LAST_DATA_DOWNLOAD_EPOCH", TimeUtils.currentTimestamp()).apply();
            } else {
                // Without a connection, fall back to the locally stored Sugar data
                if (DataManager.getinstance().getTippyDataSet().isEmpty()) {
                    DataManager.getinstance().setTippyDataSet(Tippy.listAll(Tippy.class));
                }
                refreshTippyList();
            }
        }

        // Periodically check for a newer privacy version
        long lastCheckTimestamp = getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE)
                .getLong("LAST_PRIVACY_VERSION_CHECK", 0L);

        long nowTimestamp = TimeUtils.currentTimestamp();

        if(!DataManager.getinstance().isAppInAlarMode()) {
            // Runs only outside alarm mode, with a network, and when more than 18000 units have
            // passed since the time saved by onResult: a last check at 1000 and now 19001 give
            // 18001, so the fetch starts; a never-saved value of 0 lets the first start with a
            // network run it.
            if (NetworkUtils.isNetworkAvailable(hostActivity) &&
                    nowTimestamp - lastCheckTimestamp > 18000L)
                new PrivacyFetchThread(this).start();
        }

        // Built and shown on each onCreate outside alarm mode, so it never opens alongside an
        // alarm.
        if(!DataManager.getinstance().isAppInAlarMode()) {
            final RatingDialog.Builder dialogBuilder = new RatingDialog.Builder(this);
            dialogBuilder.icon = getDrawable(R.drawable.ic_launcher);
            dialogBuilder.threshold = 8;
            dialogBuilder.title = getResources().getString(R.string.rate_how_was_experience);
            // Colors are handed to the builder as resource ids, not as resolved color values.
            dialogBuilder.titleTextColor = R.color.black;
            dialogBuilder.notNowText = getResources().getString(R.string.rate_not_now);
            dialogBuilder.neverText = getResources().getString(R.string.rate_never);
            dialogBuilder.primaryButtonColor = R.color.grey_600;
            dialogBuilder.secondaryButtonColor = R.color.grey_600;
            dialogBuilder.ratingBarColor = R.color.yellow_500;
            dialogBuilder.dialogListener = DefaultDialogListener.INSTANCE;
            dialogBuilder.dialogCallback = new MainActivityDialogCallback(this);
            dialogBuilder.primaryDismissListener = PrimaryDialogDismissListener.INSTANCE;
            dialogBuilder.secondaryDismissListener = SecondaryDialogDismissListener.INSTANCE;
            final RatingDialog dialog = new RatingDialog(this, dialogBuilder);
            dialog.show();
        }

        serviceIntent = new Intent(this, AppForegroundService.class);
        // From Android 8.0 (API 26) startForegroundService is required for this start, and the
        // service must then call startForeground within a few seconds; older versions use plain
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(this.serviceIntent);
        } else {
            startService(this.serviceIntent);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before the superclass teardown so no broadcast reaches the receiver of a
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.actionReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so the activity and
        // its registered receiver stay alive.
        moveTaskToBack(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores full opacity after the add image was dimmed to 0.5 by its click handler.
        addTippyImage.setAlpha(1.0f);

        List<Tippy> tippyList = DataManager.getinstance().getTippyDataSet();
        if (tippyList != null) {
            // The add button hides once four or more devices are listed (size above 3), the same
            // rule refreshTippyList applies.
            if (tippyList.size() > 3)
                addTippyButton.setVisibility(View.INVISIBLE);
            else
                addTippyButton.setVisibility(View.VISIBLE);
        } else {
            addTippyButton.setVisibility(View.VISIBLE);
        }

        // Sent on every resume, to any receiver of DISCONNECT_ALL_UNKNOW in the app process.
        sendLocalBroadcast("com.tallevex.tippy.ble.DISCONNECT_ALL_UNKNOW");

        // In alarm mode the alarm dialog is re-shown on resume unless the last one created is
        // still added, which also retries a show that failed in showAlarmFragment.
        if (DataManager.getinstance().isAppInAlarMode()) {
            if (alarmFragment == null || !alarmFragment.isAdded()) {
                showAlarmFragment();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    // Results of the Tippy list and privacy requests
    @Override
    public void onResult(int requestCode, boolean success, int code, String message) {
        // requestCode selects which job finished; code is a status that only case 23 reads.
        switch (requestCode) {
            case 8:
                if (success) {
                    refreshTippyList();
                    sendLocalBroadcast("com.tallevex.tippy.ble.DATASET_UPDATED");
                } else {
                    Toast.makeText(hostActivity, getResources().getString(R.string.download_error_tippy_list), Toast.LENGTH_SHORT).show();
                }

                // Posted whether the download succeeded or not.
                runOnUiThread(new HideViewRunnable(this));
                break;
            case 23:
                if (success) {
                    // On success the privacy-check time is saved; this is the timestamp onCreate
                    // compares against 18000.
                    final SharedPreferences.Editor editor = getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE).edit();
                    editor.putLong("LAST_PRIVACY_VERSION_CHECK", TimeUtils.currentTimestamp());
                    editor.apply();
                } else {
                    // A failure with code 400 while the activity is alive opens a non-cancelable
                    // dialog whose only button goes to PrivacyDisclaimerClickListener; other
                    // failures leave the check time unchanged, so the check repeats on the next
                    // onCreate with a network.
                    if (code == 400 && !isFinishing()) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity, android.R.style.Theme_Material_Dialog_Alert);
                        builder.setTitle(getString(R.string.privacy_update));
                        builder.setMessage(getString(R.string.privacy_update_info));
                        builder.setPositiveButton(R.string.read, new PrivacyDisclaimerClickListener(this));
                        builder.setCancelable(false);
                        builder.show();
                    }
                }
                break;
            // Case 24 stores the check time on success and ignores failures.
            case 24:
                if (success) {
                    final SharedPreferences.Editor editor = getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE).edit();
                    editor.putLong("LAST_PRIVACY_VERSION_CHECK", TimeUtils.currentTimestamp());
                    editor.apply();
                }
                break;
        }
    }

    /**
     * One listener shared by the settings button, the add button and the add image, told apart by
     * view id.
     */
    public class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.widgetToolbar_leftButton:
                    Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivity(settingsIntent);
                    break;
                case R.id.widgetToolbar_rightButton:
                    // Both add paths open TippyActivity with request code 1001 and no address
                    // extra, unlike a row tap in onOptionSelected.
                    Intent tippysIntent = new Intent(MainActivity.this, TippyActivity.class);
                    startActivityForResult(tippysIntent, 1001);
                    break;
                case R.id.activityMain_noTippyLayout_addTippyImg:
                    // Stays dimmed until onResume resets it.
                    addTippyImage.setAlpha(0.5f);
                    Intent tippyIntent = new Intent(MainActivity.this, TippyActivity.class);
                    startActivityForResult(tippyIntent, 1001);
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case 810:
                if (resultCode == RESULT_OK) {
                    // The extras are null if the returning activity did not set them;
                    // JSONObject.put with a null value removes the key instead of failing.
                    String privacy_version = intent.getStringExtra("PRIVACY_VERSION");
                    String privacy_mandatory_check = intent.getStringExtra("PRIVACY_MANDATORY_CHECK");
                    String privacy_optional_check = intent.getStringExtra("PRIVACY_OPTIONAL_CHECK");

                    // Send the accepted privacy choices to the backend
                    if(NetworkUtils.isNetworkAvailable(hostActivity))
                        new Thread() {
                            @Override
                            public void run(){
                                final Activity activity = hostActivity;
                                // Runs off the main thread; both listeners get this activity, cast
                                // to ResultCallback, as their callback.
                                final ResultCallback callback = (ResultCallback) activity;
                                JSONObject body = new JSONObject();
                                try {
                                    body.put("privacy_version", privacy_version);
                                    body.put("privacy_mandatory_check", privacy_mandatory_check);
                                    body.put("privacy_optional_check", privacy_optional_check);
                                } catch (JSONException e) {
                                    // A JSON error is only logged; the request below is still sent
                                    // with whatever fields were added.
                                    ErrorReporter.logException("JSONExceptions: ", e);
                                }
                                // The method sent is POST, as passed here, whatever the request
                                // class name suggests.
                                Request<?> request = new AuthorizedPutRequest(Request.Method.POST, "https://backend.example/app/api/v2/users/", body,
                                        new PrivacyUpdateListener(callback), new PrivacyUpdateErrorListener(callback));
                                // 6000 ms initial timeout, a retry count of -1 and a backoff
                                // multiplier of 1.0; with Volley's DefaultRetryPolicy a negative
                                // count leaves no retry, so the request fails after its first
                                // timeout.
                                request.setRetryPolicy(new DefaultRetryPolicy(6000, -1, 1.0F));
                                VolleyHelper.getInstance(activity).addToRequestQueue(request);
                            }
                        }.start();
                }
                break;
            case 1001:
                if (resultCode == RESULT_OK) {
                    // onActivityResult already runs on the main thread, so runOnUiThread executes
                    // the refresh immediately.
                    runOnUiThread(() -> refreshTippyList());
                }
                break;
        }
    }

    public void refreshTippyList() {
        // Looked up on each call and stored in the field that actionReceiver uses to find rows.
        tippyListView = findViewById(R.id.tippy_list);

        List<Tippy> tippys = DataManager.getinstance().getTippyDataSet();

        if (tippys != null) {
            // A new adapter over the live data set list replaces the previous one on every call.
            tippyAdapter = new TippyArrayAdapter(hostActivity, R.id.tippy_list, tippys);
            tippyListView.setAdapter(tippyAdapter);
            if (tippys.size() > 3) {
                this.addTippyButton.setVisibility(View.INVISIBLE);
            } else {
                this.addTippyButton.setVisibility(View.VISIBLE);
            }
            if (tippys.size() > 0) {
                noTippyLayout.setVisibility(View.GONE);
                // The item listener is attached only for a non-empty list; an empty list shows the
                // placeholder layout instead.
                tippyListView.setOnItemClickListener(new TippyListItemClickListener(this, tippys));
            } else
                noTippyLayout.setVisibility(View.VISIBLE);
        } else {
            // A null data set shows the placeholder like an empty one, but leaves the adapter and
            // the add button as they were.
            noTippyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * EventBus delivers this on the main thread, so the adapter and the fragment manager can be
     * used directly; any posted EmptyMessage triggers it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBrokenStatusChangeEvent(EmptyMessage message) {
        if (tippyAdapter != null) {
            tippyAdapter.notifyDataSetChanged();
        }
        // Removes a visible broken-device dialog once the list has been told to redraw.
        dismissDialogFragment();
    }
}
