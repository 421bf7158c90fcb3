/*
 * Click handler that shows the message given at construction in a dialog with a single OK button.
 * The button has no listener, so pressing it only dismisses the dialog, and the message is fixed
 * for the listener's lifetime.
 */
package app.permissions;

import android.view.View;

import com.tallevex.tippy.R;
import com.tallevex.tippy.permissions.RequirementsActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class ShowMessageClickListener implements View.OnClickListener {
    public final RequirementsActivity activity;
    public final String message;

    @Override
    public final void onClick(View view) {
        RequirementsActivity requirementsActivity = this.activity;
        String message = this.message;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requirementsActivity, R.style.customCornersTheme);
        builder.setMessage(message);
        builder.setPositiveButton(requirementsActivity.getResources().getString(android.R.string.ok), null);
        builder.show();
    }

    public ShowMessageClickListener(RequirementsActivity requirementsActivity, String str) {
        this.activity = requirementsActivity;
        this.message = str;
    }

}
