/*
 * Dialog button handler that opens the system screen for this app's automatic
 * permission-revocation setting. It uses request code 3, so RequirementsActivity can tell this
 * result apart in onActivityResult.
 */
package app.permissions;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.tallevex.tippy.permissions.RequirementsActivity;

public final class AutoRevokeSettingsListener implements DialogInterface.OnClickListener {
    public final RequirementsActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The "package:" URI points the settings screen at this app's own entry.
        RequirementsActivity requirementsActivity = this.activity;
        requirementsActivity.startActivityForResult(new Intent().setAction("android.intent.action.AUTO_REVOKE_PERMISSIONS").setData(Uri.parse("package:" + requirementsActivity.getPackageName())), 3);
    }

    public AutoRevokeSettingsListener(RequirementsActivity requirementsActivity) {
        this.activity = requirementsActivity;
    }

}
