/*
 * Dialog button handler that starts RequirementsActivity for result with code 626 and a slide-up
 * transition, then dismisses the dialog. It performs the same launch as RequirementsClickListener
 * but for a DialogInterface button, and it closes the dialog only after starting the activity.
 */
package app.ui.permission;

import android.content.DialogInterface;
import android.content.Intent;

import com.tallevex.tippy.R;
import com.tallevex.tippy.permissions.RequirementsActivity;
import com.tallevex.tippy.ui.base.BaseAwareActivity;

public final class RequirementsDialogListener implements DialogInterface.OnClickListener {

    private final BaseAwareActivity activity;

    public RequirementsDialogListener(BaseAwareActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.startActivityForResult(new Intent(activity, RequirementsActivity.class), 626);
        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.silde_out_up);
        dialog.dismiss();
    }
}
