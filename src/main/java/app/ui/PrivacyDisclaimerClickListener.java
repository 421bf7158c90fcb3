/*
 * When the dialog button is tapped, opens PrivacyActivity for a result under request code 810.
 * NEED_TO_SHOW_DISCLAIMER is passed as false and IS_UNCLOSABLE as true, and the result returns to
 * MainActivity's onActivityResult.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.tallevex.tippy.ui.MainActivity;
import com.tallevex.tippy.ui.auth.PrivacyActivity;

public final class PrivacyDisclaimerClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public PrivacyDisclaimerClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.startActivityForResult(new Intent(this.activity, PrivacyActivity.class).putExtra("NEED_TO_SHOW_DISCLAIMER", false).putExtra("IS_UNCLOSABLE", true), 810);
    }
}
