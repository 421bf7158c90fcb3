/*
 * OK handler for the fine-location rationale dialog. It requests ACCESS_FINE_LOCATION with code 1,
 * the same code the direct request path uses.
 */
package app.permissions;

import android.Manifest.permission;
import android.content.DialogInterface;

import com.tallevex.tippy.permissions.RequirementsActivity;

public final class RequestLocationPermissionListener implements DialogInterface.OnClickListener {
    public final RequirementsActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.requestPermissions(new String[]{permission.ACCESS_FINE_LOCATION}, 1);
    }

    public RequestLocationPermissionListener(RequirementsActivity requirementsActivity) {
        this.activity = requirementsActivity;
    }

}
