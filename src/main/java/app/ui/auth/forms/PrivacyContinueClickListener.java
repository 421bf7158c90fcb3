/*
 * Shows the loading overlay and asks ApiRequests to fetch the privacy policy using the activity's
 * stored reference; nothing here hides the overlay again.
 */
package app.ui.auth.forms;

import android.view.View;

import app.api.ApiRequests;

import com.tallevex.tippy.ui.auth.PrivacyActivity;

public class PrivacyContinueClickListener implements View.OnClickListener {

    public final PrivacyActivity activity;

    public PrivacyContinueClickListener(PrivacyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.loadingLayout.setVisibility(View.VISIBLE);
        ApiRequests.fetchPrivacyPolicy(activity.activityRef);
    }
}
