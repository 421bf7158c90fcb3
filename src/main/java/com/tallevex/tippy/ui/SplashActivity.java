/*
 * Shows the splash layout, copies the stored JWT token into DataManager, and runs
 * SplashNavigationRunnable 1500 ms later through a Handler on the main thread.
 */
package com.tallevex.tippy.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import app.ui.SplashNavigationRunnable;

import com.tallevex.tippy.R;
import com.tallevex.tippy.model.DataManager;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    public static final String TAG = SplashActivity.class.getSimpleName();
    public String jwtToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Read stored JWT token from shared preferences
        SharedPreferences appPreferences = this.getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE);
        // When no token was ever saved, the string "NOT_SET" goes into DataManager instead of
        // null.
        jwtToken = appPreferences.getString("JWT_TOKEN_STRING_PREFERENCES", "NOT_SET");

        DataManager.getinstance().setJWT_Token(jwtToken);

        new Handler().postDelayed(new SplashNavigationRunnable(this), 1500);
    }

}
