/*
 * On a click, builds an alert on the notification screen that shows the sound notification info
 * text with a single neutral button. That button closes the dialog through the shared
 * DismissDialogListener. The clicked view is not used.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import com.tallevex.tippy.R;
import com.tallevex.tippy.ui.NotificationActivity;

public final class SoundInfoClickListener implements View.OnClickListener {

    public final NotificationActivity activity;

    public SoundInfoClickListener(NotificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setMessage(activity.getResources().getString(R.string.sound_notification_info));
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getResources().getString(R.string.ok_gotit), DismissDialogListener.instance);
        dialog.show();
    }
}
