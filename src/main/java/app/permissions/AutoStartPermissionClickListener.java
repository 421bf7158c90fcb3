/*
 * Handles the auto-start button: it walks the AutoStartIntents list and uses the first intent the
 * device can resolve to show an explanation dialog. The dialog varies by manufacturer. Huawei on
 * API 28 or higher gets neither icon nor settings button, OPPO gets an icon but no settings
 * button, and every other maker gets a Settings button that launches the matched intent through
 * StartIntentClickListener. Whether or not a dialog appears, the activity's powerManagerMissing
 * flag is set afterwards.
 */
package app.permissions;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import com.tallevex.tippy.R;
import com.tallevex.tippy.permissions.RequirementsActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.util.AutoStartIntents;
import app.util.StartIntentClickListener;

public final class AutoStartPermissionClickListener implements View.OnClickListener {
    public final RequirementsActivity activity;

    @Override
    public final void onClick(View view) {
        RequirementsActivity requirementsActivity = this.activity;
        Intent[] intents = AutoStartIntents.INTENTS;
        int length = intents.length;
        for (int i = 0; i < length; i++) {
            Intent intent = intents[i];
            // Only activities that accept CATEGORY_DEFAULT count, which startActivity requires.
            if (requirementsActivity.activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                // The maker name is upper-cased before comparing, so "Huawei" and "HUAWEI" both
                // take the first branch.
                String manufacturer = Build.MANUFACTURER;
                if (manufacturer.toUpperCase().equals("HUAWEI") && Build.VERSION.SDK_INT >= 28) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requirementsActivity.activity, R.style.customCornersTheme);
                    String string = requirementsActivity.activity.getResources().getString(R.string.protected_app_tilte);
                    builder.setTitle(string);
                    // The message resource holds a format placeholder that is filled with the app
                    // name.
                    String format = String.format(requirementsActivity.activity.getResources().getString(R.string.protected_app_info), new Object[]{requirementsActivity.activity.getString(R.string.app_name)});
                    builder.setMessage(format);
                    builder.setNegativeButton(R.string.close, null).show();
                } else if (manufacturer.toUpperCase().equals("OPPO")) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requirementsActivity.activity, R.style.customCornersTheme);
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    String string = requirementsActivity.activity.getResources().getString(R.string.protected_app_tilte);
                    builder.setTitle(string);
                    String format = String.format(requirementsActivity.activity.getResources().getString(R.string.protected_app_info), new Object[]{requirementsActivity.activity.getString(R.string.app_name)});
                    builder.setMessage(format);
                    builder.setNegativeButton(R.string.close, null).show();
                } else {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requirementsActivity.activity, R.style.customCornersTheme);
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    String string = requirementsActivity.activity.getResources().getString(R.string.protected_app_tilte);
                    builder.setTitle(string);
                    String format = String.format(requirementsActivity.activity.getResources().getString(R.string.protected_app_info), new Object[]{requirementsActivity.activity.getString(R.string.app_name)});
                    builder.setMessage(format);
                    // The matched intent is handed to the button, so Settings opens the same
                    // screen that was just resolved.
                    builder.setPositiveButton(requirementsActivity.activity.getResources().getString(R.string.settings), new StartIntentClickListener(requirementsActivity.activity, intent));
                    builder.setNegativeButton(R.string.close, null).show();
                }
                // Only the first resolvable intent is offered.
                break;
            }
        }
        // This runs after the loop on every click, including when no intent resolved and no dialog
        // was shown.
        requirementsActivity.powerManagerMissing = true;
    }

    public AutoStartPermissionClickListener(RequirementsActivity requirementsActivity) {
        this.activity = requirementsActivity;
    }

}
