/*
 * Opened when the DFU service's notification is tapped. It finishes at once; if it is the root of
 * its task, it first starts SplashActivity in a new task so the app still opens.
 */
package com.tallevex.tippy.fota;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tallevex.tippy.R;
import com.tallevex.tippy.ui.SplashActivity;

public class NotificationActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        if (isTaskRoot()) {
            Intent mainIntent = new Intent(this, SplashActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainIntent);
        }
        finish();
    }
}
