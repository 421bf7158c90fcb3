/*
 * Dialog button handler that requests background location. It uses request code 2, which keeps its
 * result separate from the code 1 used for fine location.
 */
package app.permissions;

import android.Manifest.permission;
import android.content.DialogInterface;

import com.tallevex.tippy.permissions.RequirementsActivity;

public final class RequestBackgroundLocationListener implements DialogInterface.OnClickListener {
    public final RequirementsActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.requestPermissions(new String[]{permission.ACCESS_BACKGROUND_LOCATION}, 2);
    }

    public RequestBackgroundLocationListener(RequirementsActivity requirementsActivity) {
        this.activity = requirementsActivity;
    }

}
