/*
 * Handles a tap on the background-location requirement in RequirementsActivity. It first makes
 * sure fine location is held. It then either shows a rationale dialog that leads on to settings,
 * or asks the system for background location directly.
 */
package app.permissions;

import android.content.pm.PackageManager;
import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.tallevex.tippy.R;
import com.tallevex.tippy.permissions.RequirementsActivity;

public final class BackgroundLocationClickListener implements View.OnClickListener {
    public final RequirementsActivity activity;

    public BackgroundLocationClickListener(RequirementsActivity requirementsActivity) {
        this.activity = requirementsActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Any value other than PERMISSION_GRANTED means fine location is not held yet.
        if (this.activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            // The user is only told to grant fine location first. The OK button has no listener,
            // so it just closes the dialog and nothing is requested.
            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this.activity, R.style.customCornersTheme);
            dialogBuilder.setMessage(this.activity.getResources().getString(R.string.before_background_location_permission));
            dialogBuilder.setPositiveButton(this.activity.getResources().getString(android.R.string.ok), null);
            dialogBuilder.show();
        } else if (this.activity.shouldShowRequestPermissionRationale("android.permission.ACCESS_BACKGROUND_LOCATION")) {
            MaterialAlertDialogBuilder rationaleBuilder = new MaterialAlertDialogBuilder(this.activity, R.style.customCornersTheme);
            // The rationale string is a format whose one argument is the app name.
            rationaleBuilder.setMessage(String.format(this.activity.getResources().getString(R.string.background_location_allow_always), this.activity.getResources().getString(R.string.app_name)));
            // The Settings button hands off to RequestBackgroundLocationListener. Cancel passes
            // null and only closes the dialog.
            rationaleBuilder.setPositiveButton(this.activity.getResources().getString(R.string.settings), new RequestBackgroundLocationListener(this.activity));
            rationaleBuilder.setNegativeButton(this.activity.getResources().getString(android.R.string.cancel), null);
            rationaleBuilder.show();
        } else {
            // With no rationale due, the system prompt is requested directly. Its result returns
            // to the activity's onRequestPermissionsResult under request code 2.
            this.activity.requestPermissions(new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, 2);
        }
    }
}
