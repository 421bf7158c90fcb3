/*
 * Runnable that shows the permission-denied dialog for a RequirementsActivity, so it can be passed
 * wherever a Runnable is taken. It builds a dialog and therefore must run on the main thread. The
 * OK button has no listener, so it only dismisses the dialog.
 */
package app.permissions;

import com.tallevex.tippy.R;
import com.tallevex.tippy.permissions.RequirementsActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class DialogSetupRunnable implements Runnable {
    public final RequirementsActivity activity;

    @Override
    public final void run() {
        // Tells the user that the permission was denied and must be enabled from the settings.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.activity.activity, R.style.customCornersTheme);
        builder.setTitle(this.activity.getResources().getString(R.string.permission_denied));
        builder.setMessage(this.activity.getText(R.string.to_enable_go_to_settings));
        builder.setPositiveButton(this.activity.getResources().getString(android.R.string.ok), null);
        builder.show();
    }

    public DialogSetupRunnable(RequirementsActivity requirementsActivity) {
        this.activity = requirementsActivity;
    }

}
