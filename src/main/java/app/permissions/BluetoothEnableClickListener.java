/*
 * Asks the system to turn Bluetooth on when the attached view is tapped. The outcome comes back to
 * the activity's onActivityResult under request code 5.
 */
package app.permissions;

import android.content.Intent;
import android.view.View;

import com.tallevex.tippy.permissions.RequirementsActivity;

public final class BluetoothEnableClickListener implements View.OnClickListener {
    public final RequirementsActivity activity;

    public BluetoothEnableClickListener(RequirementsActivity requirementsActivity) {
        this.activity = requirementsActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.activity.startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 5);
    }
}
