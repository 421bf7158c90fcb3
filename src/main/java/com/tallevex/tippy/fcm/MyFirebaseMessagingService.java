/*
 * Turns each incoming FCM data message into an alert text for a known device, then delivers it
 * according to the notification preference and the app's foreground state. The "sn" serial is
 * matched against DataManager's device list, and a message with no match is dropped without any
 * alert. showNotification builds the system notification, using the stored sound or the default
 * one, with MainActivity as the tap target.
 */
package com.tallevex.tippy.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tallevex.tippy.MyApplication;
import com.tallevex.tippy.R;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.FcmMessage;
import com.tallevex.tippy.model.Tippy;
import com.tallevex.tippy.ui.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Handles FCM data messages about a device, found by its serial in "sn". Depending on the
 * foreground state, the user is alerted by a notification, a local broadcast, or both. As the one
 * service registered for MESSAGING_EVENT it also gets onNewToken, from MyFirebaseInstanceIDService.
 */
public class MyFirebaseMessagingService extends MyFirebaseInstanceIDService {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String senderId = remoteMessage.getFrom();
        String bodyFromFcm = "Notification Message Body: " + remoteMessage.getData();

        // Wraps the "sn", "timestamp" and "type" data fields; only the type is read back below.
        FcmMessage fcmMessageObj = new FcmMessage(remoteMessage.getData().get("sn"),
                remoteMessage.getData().get("timestamp"), remoteMessage.getData().get("type"));
        String fcmMessageObjPrint = "fcmMessageObj:" + fcmMessageObj;
        String tippyName = "";
        String alertDialogText = "";

        String notificationTitle = getResources().getString(R.string.app_name);
        String tippyAlarmSerial = remoteMessage.getData().get("sn");

        Tippy tippyTarget = null;

        // The loop does not stop at the first match, so if serials repeat, the last matching
        // device is the target.
        for (Tippy currentTippy : DataManager.getinstance().getTippyDataSet() ) {
            if ( currentTippy.getSerial_number().equals( tippyAlarmSerial) ) {
                tippyTarget = currentTippy;
            }
        }

        if ( tippyTarget != null ) {

            // Types other than "1", "2" and "505" leave alertDialogText empty, and the delivery
            // steps below still run with that empty text.
            switch (fcmMessageObj.getType()) {

                case "1":
                    tippyName = tippyTarget.getName();
                    alertDialogText = tippyName + ": " + getResources().getString(R.string.too_much_sms);
                    break;

                // Unlike the other two cases, this text does not include the device name.
                case "2":
                    alertDialogText = getResources().getString(R.string.user_banned);
                    break;

                case "505":
                    tippyName = tippyTarget.getName();
                    alertDialogText = tippyName + ":  505 test";
                    break;
            }

            SharedPreferences sharedPreferences = MyApplication.getApplicationSharedPreferences();
            // When the preference has never been written, it counts as enabled.
            Boolean isNotificationActivePref = sharedPreferences.getBoolean("IS_NOTIFICATION_ALERT_ACTIVE_PREFERENCES ", true);

            // There are three outcomes. An unknown (null) foreground state gives a notification
            // only. Background gives a notification plus a BACKGROUND broadcast. Foreground gives
            // only a FOREGROUND broadcast, so no system notification appears while the app is
            // visible.
            if (isNotificationActivePref) {

                /*
                Mostra a mensagem do Alarme enviada através da FCM
                Se o app está em FOREGROUND, será enviado uma Intent através da LocalBroadcastManager
                Se o app está em BACKGROUND, será mostrada uma Notificação e uma outra Intent será enviada através da LocalBroadcastManager
                 */

                if (DataManager.getinstance().getAppInForeground() == null) {
                    showNotification(notificationTitle, alertDialogText);
                } else if (!DataManager.getinstance().getAppInForeground()) {

                    showNotification(notificationTitle, alertDialogText);
                    // Both broadcasts carry the alert text under the extra
                    // FCM_NOTIFICATION_PARAMS; only the action name tells receivers which state
                    // the app was in.
                    Intent localBroadcastIntent = new Intent("BROADCAST_INTENT_PUSH_NOTIFICATION_BACKGROUND");
                    localBroadcastIntent.putExtra("FCM_NOTIFICATION_PARAMS", alertDialogText);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcastIntent);

                } else {

                    Intent localBroadcastIntent = new Intent("BROADCAST_INTENT_PUSH_NOTIFICATION_FOREGROUND");
                    localBroadcastIntent.putExtra("FCM_NOTIFICATION_PARAMS", alertDialogText);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcastIntent);
                }
            }
        }

    }



    /**
     * Mostra uma notificação com o título e a mensagem dados.
     *
     * @param notificationTitle
     * @param messageStr
     */
    public final void showNotification(String notificationTitle,  String messageStr) {

        SharedPreferences sharedPreferences = MyApplication.getApplicationSharedPreferences();
        Boolean isNotificationActivePref = sharedPreferences.getBoolean("IS_NOTIFICATION_ALERT_ACTIVE_PREFERENCES ", true);

        // The preference is checked again here, so direct calls to this public method also respect
        // it.
        if (isNotificationActivePref) {

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = pm.isScreenOn();

            Intent notificationIntent = new Intent(this, MainActivity.class);
            // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the top and reuses it
            // instead of stacking a new instance.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            long when = System.currentTimeMillis();
            // The mask keeps the low 28 bits of the current time, so the int is never negative.
            // For example, 0x18C12345678 ms becomes 0x2345678 (37013112). This value is only used
            // as the PendingIntent request code.
            int notificationId = (int) (when & 0xFFFFFFF);

            Uri soundUri = null;
            String currentNotificationPref = sharedPreferences.getString("K_PREFERENCE_CURRENT_NOTIFICATION_PREFERENCES", null);

            // The stored preference is a URI string; when it is absent, the default notification
            // sound is used.
            if (currentNotificationPref != null) {
                soundUri = Uri.parse(currentNotificationPref);
            }

            if (soundUri == null) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            Notification.Builder notificationBuilder;
            String channelId = "";
            
            // From API 26 (O) on, the builder needs a channel id; the app name string is used as
            // that id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                channelId = getResources().getString(R.string.app_name);
                notificationBuilder = new Notification.Builder(getApplicationContext(), channelId);

            } else {

                notificationBuilder = new Notification.Builder(getApplicationContext());
            }

            // Because the request code comes from the time, successive notifications usually get
            // separate PendingIntents, and FLAG_UPDATE_CURRENT refreshes extras only when the
            // codes collide.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setContentIntent(pendingIntent);

            Notification notificationObj = notificationBuilder
                    .setSmallIcon(R.drawable.ic_tippy_seat_white)
                    .setContentTitle(notificationTitle)
                    .setContentText(messageStr)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The notification id is always 0, so each new alert replaces the previous one rather
            // than adding another.
            notificationManager.notify(0, notificationObj);
        }
    }
}
