/*
 * After the device finishes booting, this receiver restarts the app's foreground service, but only
 * if a JWT token has been saved in USER_PREFERENCES. Before the service starts, it calls
 * DataManager.fillDataManagerFromRoom.
 */
package com.tallevex.tippy.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.tallevex.tippy.model.DataManager;

public class BroadcastReceiverOnBootComplete extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {

            SharedPreferences sharedPreferencesWithToken = context.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE);
            String jwtTokenStringPref = sharedPreferencesWithToken.getString("JWT_TOKEN_STRING_PREFERENCES", "NOT_SET");

            // "NOT_SET" is the default that getString returns when the key is absent, so a user
            // with no stored token gets no service after boot.
            switch (jwtTokenStringPref) {

                case "NOT_SET":
                    break;

                default:
                    DataManager.getinstance().fillDataManagerFromRoom();
                    Intent startBleService = new Intent(context, AppForegroundService.class);

                    // From API 26 (O) on, a service started at boot must go through
                    // startForegroundService; older releases use plain startService.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        context.startService(startBleService);
                    } else {
                        context.startForegroundService(startBleService);
                    }
                    break;

            }
        }
    }
}
