/*
 * Click handler for the fine-location request. When Android reports that a rationale should be
 * shown, it first shows a dialog with the supplied message, whose OK button requests the
 * permission. Otherwise it requests the permission directly.
 */
package app.permissions;

import android.Manifest.permission;
import android.view.View;

import com.tallevex.tippy.R;
import com.tallevex.tippy.permissions.RequirementsActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class LocationRationaleClickListener implements View.OnClickListener {
    public final RequirementsActivity activity;
    public final String message;

    @Override
    public final void onClick(View view) {
        RequirementsActivity requirementsActivity = this.activity;
        String message = this.message;
        // This is true after an earlier denial that did not block further prompts; in that case
        // the request waits for the user to press OK.
        if (requirementsActivity.shouldShowRequestPermissionRationale(permission.ACCESS_FINE_LOCATION)) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requirementsActivity, R.style.customCornersTheme);
            String string = requirementsActivity.getResources().getString(R.string.location_permission);
            builder.setTitle(string);
            builder.setMessage(message);
            builder.setPositiveButton(requirementsActivity.getResources().getString(android.R.string.ok), new RequestLocationPermissionListener(requirementsActivity));
            builder.setNegativeButton(requirementsActivity.getResources().getString(android.R.string.cancel), null);
            builder.show();
            return;
        }
        // Request code 1 matches RequestLocationPermissionListener, so both paths report to the
        // same permission-result case.
        requirementsActivity.requestPermissions(new String[]{permission.ACCESS_FINE_LOCATION}, 1);
    }

    public LocationRationaleClickListener(RequirementsActivity requirementsActivity, String str) {
        this.activity = requirementsActivity;
        this.message = str;
    }

}
