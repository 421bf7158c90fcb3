/*
 * Robolectric tests that drive the notification settings screen. Each test builds the activity,
 * taps views through the Ui helpers, and checks several results: the stored preferences, which
 * check mark is visible, the media player's source and state, and the dialogs and intents the
 * screen produces. Before each test the host is started and every sound asset is registered with
 * the shadow media player. ROWS and SOUNDS are parallel: index i pairs a row and its check mark
 * with the asset file stored for that choice.
 */
package com.tallevex.tippy.ui.settings;

import static com.tallevex.tippy.ui.settings.Ui.latestDialog;
import static com.tallevex.tippy.ui.settings.Ui.message;
import static com.tallevex.tippy.ui.settings.Ui.press;
import static com.tallevex.tippy.ui.settings.Ui.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import com.tallevex.tippy.Host;
import com.tallevex.tippy.MyApplication;
import com.tallevex.tippy.R;
import com.tallevex.tippy.ui.NotificationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Notification settings: alarm sound with its preview, flash, info dialogs, system settings. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

    /**
     * Each entry is {row to tap, that row's check mark}, in the same order as SOUNDS.
     */
    private static final int[][] ROWS = {
            {R.id.sound1, R.id.sound1_check}, {R.id.sound2, R.id.sound2_check},
            {R.id.sound3, R.id.sound3_check}, {R.id.sound4, R.id.sound4_check}};
    private static final String[] SOUNDS = {"house_alarm.mp3", "plectron_tones.mp3", "school_fire_alarm.mp3", "railroad_cross.mp3"};

    private static SharedPreferences prefs() {
        return MyApplication.getApplicationSharedPreferences();
    }

    /** The sounds are in the package's assets; the host's media player tells them apart by their offset there. */
    @Before
    public void start() throws Exception {
        Host.start();
        // The data source now depends only on the asset's start offset. A descriptor opened here
        // and one the screen opens later for the same file therefore give equal keys.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String sound : SOUNDS) {
            AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(sound);
            // Without registered media info the shadow player cannot use the source; here each
            // sound lasts 10,000 ms and needs no preparation delay.
            ShadowMediaPlayer.addMediaInfo(source(afd), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        }
    }

    private static DataSource source(AssetFileDescriptor afd) {
        // Built the same way for registration and for the expectation in the test, so the two
        // compare equal.
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    /**
     * Passes only if the given check mark is VISIBLE and all three others are GONE.
     */
    private static void assertOnlyCheck(NotificationActivity screen, int checkId) {
        for (int[] row : ROWS) {
            assertEquals(row[1] == checkId ? View.VISIBLE : View.GONE, screen.findViewById(row[1]).getVisibility());
        }
    }

    @Test
    public void choosingSoundsFlashAndInfoRowsWork() throws Exception {
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        // With no sound stored, the first sound is shown as chosen.
        assertOnlyCheck(screen, R.id.sound1_check);

        // Going from the last row to the first makes every tap change the choice, ending back on
        // the default sound1.
        for (int i = 3; i >= 0; i--) {
            tap(screen, ROWS[i][0]);
            assertEquals(SOUNDS[i], prefs().getString("UPREF_ALARM_SOUND", null));
            assertOnlyCheck(screen, ROWS[i][1]);
            assertEquals(source(screen.getAssets().openFd(SOUNDS[i])), shadowOf(screen.mediaPlayer).getDataSource());
            assertTrue(screen.mediaPlayer.isPlaying());
            // Advancing the main looper by 3 s runs the screen's delayed stop, so the preview must
            // be over afterwards.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertFalse("preview lasts 3 s", screen.mediaPlayer.isPlaying());
        }

        Switch flash = screen.findViewById(R.id.notification_activity_flash_switch);
        flash.performClick();
        assertTrue(prefs().getBoolean("UPREF_ALARM_FLASH_ENABLE", false));
        // The second click turns flash off; its assertion reads with default true, so it passes
        // only if false was actually stored.
        flash.performClick();
        assertFalse(prefs().getBoolean("UPREF_ALARM_FLASH_ENABLE", true));

        tap(screen, R.id.notification_activity_sound_info);
        Dialog info = latestDialog();
        assertEquals(screen.getString(R.string.sound_notification_info), message(info));
        // The info dialog's neutral button closes it.
        press(info, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(info.isShowing());
        tap(screen, R.id.notification_activity_flash_info);
        assertEquals(screen.getString(R.string.flash_notification_info), message(latestDialog()));

        // The sound row opens the system's notification settings for this app, naming the package
        // in the extra.
        tap(screen, R.id.notification_activity_sound);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(screen.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));

        tap(screen, R.id.widgetToolbar_leftButton);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void reopenedScreenShowsTheStoredChoicesAndLeavingStopsThePreview() {
        // Stored before the activity is built, so the screen must read sound3 and flash on when it
        // is created.
        prefs().edit().putString("UPREF_ALARM_SOUND", "school_fire_alarm.mp3").putBoolean("UPREF_ALARM_FLASH_ENABLE", true).commit();
        ActivityController<NotificationActivity> controller = Robolectric.buildActivity(NotificationActivity.class).setup();
        NotificationActivity screen = controller.get();
        assertOnlyCheck(screen, R.id.sound3_check);
        assertTrue(((Switch) screen.findViewById(R.id.notification_activity_flash_switch)).isChecked());

        tap(screen, R.id.sound2);
        MediaPlayer first = screen.mediaPlayer;
        tap(screen, R.id.sound4);
        // After the second tap, the player kept from the first tap must be released (END) instead
        // of playing beside the new one.
        assertEquals("one preview at a time, the earlier one let go", ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // Pausing the activity through its controller must stop the running preview.
        controller.pause();
        assertFalse(screen.mediaPlayer.isPlaying());
    }
}
