/*
 * On a click, builds an alert on the notification screen that shows the flash notification info
 * text with a single neutral button. That button closes the dialog through the shared
 * DismissAlertListener. The clicked view itself is not used.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import com.tallevex.tippy.R;
import com.tallevex.tippy.ui.NotificationActivity;

public final class FlashInfoClickListener implements View.OnClickListener {

    public final NotificationActivity activity;

    public FlashInfoClickListener(NotificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setMessage(activity.getResources().getString(R.string.flash_notification_info));
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getResources().getString(R.string.ok_gotit), DismissAlertListener.instance);
        dialog.show();
    }
}
