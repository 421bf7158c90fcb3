/*
 * Finishes the NotificationActivity when the view this listener is attached to is tapped, which
 * returns the user to the previous screen in the back stack.
 */
package app.ui;

import android.view.View;

import com.tallevex.tippy.ui.NotificationActivity;

public final class NotificationCloseClickListener implements View.OnClickListener {
    public final NotificationActivity activity;

    public NotificationCloseClickListener(NotificationActivity notificationActivity) {
        this.activity = notificationActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.activity.finish();
    }
}
