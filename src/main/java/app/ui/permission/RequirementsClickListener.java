/*
 * Opens RequirementsActivity for a result with request code 626 and applies a slide-up transition.
 * The same code is used by RequirementsDialogListener, so the activity's result handling receives
 * the same code from either entry point.
 */
package app.ui.permission;

import android.content.Intent;
import android.view.View;

import com.tallevex.tippy.R;
import com.tallevex.tippy.permissions.RequirementsActivity;
import com.tallevex.tippy.ui.base.BaseAwareActivity;

public final class RequirementsClickListener implements View.OnClickListener {

    private final BaseAwareActivity activity;

    public RequirementsClickListener(BaseAwareActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.startActivityForResult(new Intent(activity, RequirementsActivity.class), 626);
        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.silde_out_up);
    }
}
