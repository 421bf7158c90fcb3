/*
 * Click handler that explains how the location permission was revoked. Its Settings button chains
 * to AutoRevokeSettingsListener, which opens the revocation settings with request code 3; Cancel
 * has no listener and only dismisses the dialog.
 */
package app.permissions;

import android.view.View;

import com.tallevex.tippy.R;
import com.tallevex.tippy.permissions.RequirementsActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class RevokedPermissionClickListener implements View.OnClickListener {
    public final RequirementsActivity activity;

    @Override
    public final void onClick(View view) {
        RequirementsActivity requirementsActivity = this.activity;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requirementsActivity, R.style.customCornersTheme);
        // getText keeps any styling in the string resource, which a plain getString would drop.
        CharSequence text = requirementsActivity.getResources().getText(R.string.location_permission_revocation_desc_instruction);
        builder.setMessage(text);
        builder.setPositiveButton(requirementsActivity.getResources().getString(R.string.settings), new AutoRevokeSettingsListener(requirementsActivity));
        builder.setNegativeButton(requirementsActivity.getResources().getString(android.R.string.cancel), null);
        builder.show();
    }

    public RevokedPermissionClickListener(RequirementsActivity requirementsActivity) {
        this.activity = requirementsActivity;
    }

}
