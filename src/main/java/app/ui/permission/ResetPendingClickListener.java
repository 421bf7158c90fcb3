/*
 * Dialog button handler that sets the activity's alertDialog field to null. It calls no dismiss
 * itself, so closing is left to whatever else handles the dialog.
 */
package app.ui.permission;

import android.content.DialogInterface;

import com.tallevex.tippy.ui.base.BaseAwareActivity;

public final class ResetPendingClickListener implements DialogInterface.OnClickListener {

    private final BaseAwareActivity activity;

    public ResetPendingClickListener(BaseAwareActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.alertDialog = null;
    }
}
