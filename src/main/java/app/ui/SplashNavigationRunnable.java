/*
 * Leaves the splash screen for the screen chosen by the activity's jwtToken. The literal NOT_SET
 * opens the sign-in activity and any other value opens the main activity. The splash activity
 * finishes in both cases.
 */
package app.ui;

import android.content.Intent;

import com.tallevex.tippy.ui.MainActivity;
import com.tallevex.tippy.ui.SplashActivity;
import com.tallevex.tippy.ui.auth.AuthActivity;

public final class SplashNavigationRunnable implements Runnable {

    public final SplashActivity activity;

    public SplashNavigationRunnable(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // jwtToken must not be null, since a switch on a null String throws NullPointerException.
        switch (activity.jwtToken) {
            case "NOT_SET":
                activity.startActivity(new Intent(activity, AuthActivity.class));
                activity.finish();
                break;
            default:
                Intent intent = new Intent(activity, MainActivity.class);
                activity.startActivity(intent);
                activity.finish();
                break;
        }
    }
}
