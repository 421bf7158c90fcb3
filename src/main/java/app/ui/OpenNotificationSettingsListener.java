/*
 * Opens the system notification settings page for this app when clicked. Which extras the page
 * receives depends on NetworkUtils.isOreoOrLater.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import app.util.NetworkUtils;

import com.tallevex.tippy.ui.NotificationActivity;

public final class OpenNotificationSettingsListener implements View.OnClickListener {

    public final NotificationActivity activity;

    public OpenNotificationSettingsListener(NotificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        // older releases read package and uid extras, newer ones the APP_PACKAGE extra
        if (!NetworkUtils.isOreoOrLater()) {
            intent.putExtra("app_package", activity.getPackageName());
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        }
        // This test is the exact opposite of the one above, so only one set of extras is ever
        // attached. For example, a device before Oreo gets only app_package and app_uid.
        if (NetworkUtils.isOreoOrLater()) {
            intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
        }
        activity.startActivity(intent);
    }
}
