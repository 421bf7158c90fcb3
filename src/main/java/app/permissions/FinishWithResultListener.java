/*
 * Dialog button handler that ends RequirementsActivity with RESULT_OK. The result is set before
 * finish() so that the starting activity receives it.
 */
package app.permissions;

import android.app.Activity;
import android.content.DialogInterface;

import com.tallevex.tippy.permissions.RequirementsActivity;

public final class FinishWithResultListener implements DialogInterface.OnClickListener {
    public final RequirementsActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.setResult(Activity.RESULT_OK);
        this.activity.finish();
    }

    public FinishWithResultListener(RequirementsActivity requirementsActivity) {
        this.activity = requirementsActivity;
    }

}
