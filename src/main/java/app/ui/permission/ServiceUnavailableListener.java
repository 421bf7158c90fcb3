/*
 * Dialog button handler that closes the dialog and then shows an indefinite snackbar saying the
 * service is unavailable. The snackbar's enable action opens the requirements screen through
 * RequirementsClickListener. The bar is stored on the activity, and a later click adds no new bar
 * while the stored one is still shown or queued, so repeated clicks do not stack bars.
 */
package app.ui.permission;

import android.content.DialogInterface;
import android.view.View;

import com.tallevex.tippy.R;
import com.tallevex.tippy.ui.base.BaseAwareActivity;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

public final class ServiceUnavailableListener implements DialogInterface.OnClickListener {

    private final BaseAwareActivity activity;

    public  ServiceUnavailableListener(BaseAwareActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Dismiss comes first, so the dialog closes even when the snackbar step returns early
        // below.
        dialog.dismiss();

        // Do nothing if the previous snackbar is still shown or queued
        BaseTransientBottomBar currentSnackbar = activity.snackbar;
        if (currentSnackbar != null) {
            if (currentSnackbar.isShownOrQueued()) {
                return;
            }
        }

        View view = activity.findViewById(android.R.id.content);
        String message = activity.getResources().getString(R.string.service_not_available);
        // The bar stays until dismissed or replaced. It is stored so the next click can check it.
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
        activity.snackbar = snackbar;

        String actionText = activity.getResources().getString(R.string.enable);

        RequirementsClickListener requirementsClickListener = new RequirementsClickListener(activity);
        snackbar.setAction(actionText, requirementsClickListener);

        // The one-argument Resources.getColor ignores the theme and returns the color as defined
        // in resources.
        int textColor = activity.getResources().getColor(R.color.pure_white);
        snackbar.setActionTextColor(textColor);
        snackbar.show();
    }
}
