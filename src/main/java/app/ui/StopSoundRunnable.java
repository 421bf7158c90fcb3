/*
 * Calls the notification screen's stopSound, wrapped as a Runnable so stopping playback can be
 * posted or scheduled.
 */
package app.ui;

import com.tallevex.tippy.ui.NotificationActivity;

public final class StopSoundRunnable implements Runnable {

    public final NotificationActivity activity;

    public StopSoundRunnable(NotificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.stopSound();
    }
}
