/*
 * Makes the sign-in screen's loading overlay visible, wrapped as a Runnable so it can be posted to
 * the UI thread.
 */
package app.ui.auth.forms;

import android.view.View;

import com.tallevex.tippy.ui.auth.AuthActivity;

public final class ShowProgressRunnable implements Runnable {

    public final AuthActivity activity;

    public ShowProgressRunnable(AuthActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.loadingLayout.setVisibility(View.VISIBLE);
    }
}
