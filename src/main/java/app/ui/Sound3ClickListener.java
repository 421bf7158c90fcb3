/*
 * Handles a tap on the third alarm-sound choice. It stores that sound's file name, looked up in
 * soundFileNames by the tapped view's id, under UPREF_ALARM_SOUND. It then moves the check mark to
 * sound3_check and plays the sound.
 */
package app.ui;

import android.view.View;

import com.tallevex.tippy.MyApplication;
import com.tallevex.tippy.R;
import com.tallevex.tippy.ui.NotificationActivity;

public final class Sound3ClickListener implements View.OnClickListener {

    public final NotificationActivity activity;

    public Sound3ClickListener(NotificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MyApplication.getApplicationSharedPreferences()
                .edit()
                .putString("UPREF_ALARM_SOUND", activity.soundFileNames.get(v.getId()))
                .apply();
        // Every check is hidden first, so only the one shown next stays visible; apply() saves the
        // preference asynchronously.
        activity.hideSoundChecks();
        activity.showCheck(R.id.sound3_check);
        activity.playSound(activity.soundFileNames.get(v.getId()));
    }
}
