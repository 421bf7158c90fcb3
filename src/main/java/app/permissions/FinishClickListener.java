/*
 * View click handler that finishes RequirementsActivity without setting a result, so the caller
 * gets any result set earlier, or RESULT_CANCELED.
 */
package app.permissions;

import android.view.View;

import com.tallevex.tippy.permissions.RequirementsActivity;

public final class FinishClickListener implements View.OnClickListener {
    public final RequirementsActivity activity;

    @Override
    public final void onClick(View view) {
        this.activity.finish();
    }

    public FinishClickListener(RequirementsActivity requirementsActivity) {
        this.activity = requirementsActivity;
    }

}
