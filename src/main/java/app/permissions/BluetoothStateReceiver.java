package app.permissions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tallevex.tippy.permissions.RequirementsActivity;

/**
 * Refreshes the activity's requirement views whenever the Bluetooth adapter state changes.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {
    public final RequirementsActivity activity;

    public BluetoothStateReceiver(RequirementsActivity requirementsActivity) {
        this.activity = requirementsActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.activity.refreshRequirementViews();
    }
}
