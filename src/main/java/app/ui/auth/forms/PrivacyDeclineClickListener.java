/*
 * Closes the privacy screen with RESULT_CANCELED and an empty Intent. An activity that started it
 * for a result therefore sees a cancellation when the user declines.
 */
package app.ui.auth.forms;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.tallevex.tippy.ui.auth.PrivacyActivity;

public final class PrivacyDeclineClickListener implements View.OnClickListener {

    public final PrivacyActivity activity;

    public PrivacyDeclineClickListener(PrivacyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.setResult(Activity.RESULT_CANCELED,new Intent());
        activity.finish();
    }
}
