/*
 * Click handler that opens the system location-services settings. It uses request code 4, so
 * RequirementsActivity can recheck location state when the user returns.
 */
package app.permissions;

import android.content.Intent;
import android.view.View;

import com.tallevex.tippy.permissions.RequirementsActivity;

public final class LocationSettingsClickListener implements View.OnClickListener {
    public final RequirementsActivity activity;

    @Override
    public final void onClick(View view) {
        RequirementsActivity requirementsActivity = this.activity;
        requirementsActivity.startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 4);
    }

    public LocationSettingsClickListener(RequirementsActivity requirementsActivity) {
        this.activity = requirementsActivity;
    }

}
