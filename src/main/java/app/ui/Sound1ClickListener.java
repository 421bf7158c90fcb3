/*
 * Selects an alarm sound in NotificationActivity. The tapped view's id picks a file name from
 * soundFileNames; that name is saved as UPREF_ALARM_SOUND, the sound1 check mark is shown and the
 * sound is played.
 */
package app.ui;

import android.view.View;

import com.tallevex.tippy.MyApplication;
import com.tallevex.tippy.R;
import com.tallevex.tippy.ui.NotificationActivity;

public final class Sound1ClickListener implements View.OnClickListener {
    public final NotificationActivity activity;

    public Sound1ClickListener(NotificationActivity notificationActivity) {
        this.activity = notificationActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        NotificationActivity notificationActivity = this.activity;
        // The clicked view's id is the key into soundFileNames.
        MyApplication.getApplicationSharedPreferences().edit().putString("UPREF_ALARM_SOUND", notificationActivity.soundFileNames.get(view.getId())).apply();
        // All check marks are cleared before one is shown, so only one is visible at a time.
        notificationActivity.hideSoundChecks();
        // The check mark is always sound1_check, whichever view id was tapped.
        notificationActivity.showCheck(R.id.sound1_check);
        // The file name is looked up again from the same id, so it matches the one just saved.
        notificationActivity.playSound(notificationActivity.soundFileNames.get(view.getId()));
    }
}
