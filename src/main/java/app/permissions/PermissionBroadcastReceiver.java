package app.permissions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tallevex.tippy.permissions.RequirementsActivity;

/**
 * Any broadcast this receiver is registered for refreshes the activity's requirement views. The
 * intent contents are not read.
 */
public class PermissionBroadcastReceiver extends BroadcastReceiver {
    public final RequirementsActivity activity;

    public PermissionBroadcastReceiver(RequirementsActivity requirementsActivity) {
        this.activity = requirementsActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        RequirementsActivity requirementsActivity = this.activity;
        requirementsActivity.refreshRequirementViews();
    }
}
