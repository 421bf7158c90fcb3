/*
 * Lets the user preview four bundled alarm sounds and toggle the alarm flash option, with a check
 * mark on the stored sound. onCreate reads UPREF_ALARM_SOUND and UPREF_ALARM_FLASH_ENABLE from the
 * application preferences and gives the row clicks to listener classes built with this activity.
 * playSound, stopSound and the lifecycle methods share the one mediaPlayer field. Each preview
 * releases the previous player, a StopSoundRunnable is posted 3 s later, onPause stops playback
 * and onDestroy releases the player.
 */
package com.tallevex.tippy.ui;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.ui.Sound1ClickListener;
import app.ui.FlashAlarmCheckedListener;
import app.ui.FlashInfoClickListener;
import app.ui.NotificationCloseClickListener;
import app.ui.StopSoundRunnable;
import app.ui.OpenNotificationSettingsListener;
import app.ui.Sound2ClickListener;
import app.ui.Sound3ClickListener;
import app.ui.Sound4ClickListener;
import app.ui.SoundInfoClickListener;

import com.tallevex.tippy.MyApplication;
import com.tallevex.tippy.R;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * @brief NotificationActivity lets the user select an alarm sound
 */
public class NotificationActivity extends AppCompatActivity {
    public static final String TAG = NotificationActivity.class.getSimpleName();
    public MediaPlayer mediaPlayer;
    public Toolbar toolbar;

    /**
     * Maps each row id to its asset file name. The names are the same strings the onCreate switch
     * compares against the stored preference. The double-brace initializer is an anonymous HashMap
     * subclass that holds a reference to this activity.
     */
    public Map<Integer, String> soundFileNames = new HashMap<Integer, String>() {{
        put(R.id.sound1, "house_alarm.mp3");
        put(R.id.sound2, "plectron_tones.mp3");
        put(R.id.sound3, "school_fire_alarm.mp3");
        put(R.id.sound4, "railroad_cross.mp3");
    }};


    /**
     * Hides all four marks, so that a following showCheck leaves exactly one visible.
     */
    public final void hideSoundChecks() {
        findViewById(R.id.sound1_check).setVisibility(View.GONE);
        findViewById(R.id.sound2_check).setVisibility(View.GONE);
        findViewById(R.id.sound3_check).setVisibility(View.GONE);
        findViewById(R.id.sound4_check).setVisibility(View.GONE);
    }

    /**
     * Stops and releases any earlier preview first, so two sounds never overlap.
     */
    public final void playSound(String soundFileName) {
        // stopSound only stops a player that is playing. The release below runs for any existing
        // player, whether it is playing, stopped or finished.
        stopSound();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        try {
            // openFd throws an IOException when the name is not in the assets. That happens before
            // a new player is created, so mediaPlayer stays null after the catch.
            AssetFileDescriptor afd = getAssets().openFd(soundFileName);

            mediaPlayer = new MediaPlayer();
            // An asset is a region inside the package file, so the start offset and length are
            // needed to read only that sound.
            mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
            afd.close();
            // prepare is synchronous and blocks the calling thread, here the UI thread, until the
            // file is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();

            // StopSoundRunnable runs 3000 ms after playback starts, on the looper of the
            // thread that created the Handler. It still runs if the activity pauses in the
            // meantime.
            new Handler().postDelayed(new StopSoundRunnable(this), 3000);
        } catch(IOException ioe ) {
            // When setDataSource or prepare fails, mediaPlayer holds an unprepared player. The
            // next playSound or onDestroy releases it.
            String message = "IOE: " + ioe;
            Log.w(TAG, message);
        }

    }

    /**
     * The id must belong to a view in this layout, because findViewById returning null would throw
     * here.
     */
    public final void showCheck(int id) {
        findViewById(id).setVisibility(View.VISIBLE);
    }

    public final void stopSound() {
        // The isPlaying check skips a player that has already finished or was stopped by an
        // earlier call.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        toolbar = findViewById(R.id.activityTippy_toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            // noinspection ConstantConditions
            setSupportActionBar(toolbar);
            // noinspection ConstantConditions
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        ImageView backBtn = findViewById(R.id.widgetToolbar_leftButton);
        backBtn.setOnClickListener(new NotificationCloseClickListener(this));

        TextView soundSetBtn = findViewById(R.id.notification_activity_sound);
        soundSetBtn.setOnClickListener(new OpenNotificationSettingsListener(this));
        ImageView soundInfoBtn = findViewById(R.id.notification_activity_sound_info);
        soundInfoBtn.setOnClickListener(new SoundInfoClickListener(this));

        // Add alarm flash setting
        Switch alarmFlashSwitch = findViewById(R.id.notification_activity_flash_switch);
        // The switch is off when the key has never been stored.
        boolean flashAlarmEnabled = MyApplication.getApplicationSharedPreferences().getBoolean("UPREF_ALARM_FLASH_ENABLE", false);
        if (flashAlarmEnabled)
            alarmFlashSwitch.setChecked(true);
        else
            alarmFlashSwitch.setChecked(false);
        alarmFlashSwitch.setOnCheckedChangeListener(FlashAlarmCheckedListener.INSTANCE);
        ImageView alarmFlashInfoBtn = findViewById(R.id.notification_activity_flash_info);
        alarmFlashInfoBtn.setOnClickListener(new FlashInfoClickListener(this));

        String alarmSound =
                MyApplication.getApplicationSharedPreferences().getString("UPREF_ALARM_SOUND", "house_alarm.mp3");
        // A stored value that matches none of the four names takes the default branch and leaves
        // the check marks as the layout defines them.
        switch (alarmSound) {
            case "plectron_tones.mp3":
                hideSoundChecks();
                showCheck(R.id.sound2_check);
                break;
            case "school_fire_alarm.mp3":
                hideSoundChecks();
                showCheck(R.id.sound3_check);
                break;
            case "railroad_cross.mp3":
                hideSoundChecks();
                showCheck(R.id.sound4_check);
                break;
            case "house_alarm.mp3":
                hideSoundChecks();
                showCheck(R.id.sound1_check);
                break;
            default:
                break;
        }

        LinearLayout sound1Layout = findViewById(R.id.sound1);
        LinearLayout sound2Layout = findViewById(R.id.sound2);
        LinearLayout sound3Layout = findViewById(R.id.sound3);
        LinearLayout sound4Layout = findViewById(R.id.sound4);

        sound1Layout.setOnClickListener(new Sound1ClickListener(this));
        sound2Layout.setOnClickListener(new Sound2ClickListener(this));
        sound3Layout.setOnClickListener(new Sound3ClickListener(this));
        sound4Layout.setOnClickListener(new Sound4ClickListener(this));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops here, but the player is kept until onDestroy or the next playSound
        // releases it.
        stopSound();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing frees the player's native resources. Setting the field to null stops a later
        // stopSound from touching the released player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


}
