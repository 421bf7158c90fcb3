package app.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.tallevex.tippy.R;
import com.tallevex.tippy.ui.TippyActivity;

/**
 * Does nothing once isTippyFound is set or the activity is finishing, so a late run after success
 * or exit shows no dialog.
 */
public class TippyNotFoundRunnable implements Runnable {
    public final TippyActivity activity;

    public TippyNotFoundRunnable(TippyActivity tippyActivity) {
        this.activity = tippyActivity;
    }

    @Override
    public void run() {
        if (!this.activity.isTippyFound && !this.activity.isFinishing()) {
            ProgressDialog progressDialog = this.activity.progressDialog;
            if (progressDialog != null) {
                // The progress dialog is cancelled before the not-found dialog is shown.
                progressDialog.cancel();
            }
            d.b.c.g_2.a dialogBuilder = new d.b.c.g_2.a(this.activity.hostActivity, R.style.AppCompatAlertDialogStyle);
            dialogBuilder.a_4.a_9 = this.activity.getResources().getString(R.string.tippy_not_found);
            dialogBuilder.a_4.b_4 = this.activity.getResources().getString(R.string.tippy_not_found_instruction);
            dialogBuilder.g(this.activity.getResources().getString(R.string.continue_label), new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            dialogBuilder.a_4.a_10 = R.drawable.ic_child;
            dialogBuilder.h();
            // Unknown devices are disconnected before the new search for known devices starts.
            this.activity.sendLocalBroadcast("com.tallevex.tippy.ble.DISCONNECT_ALL_UNKNOW");
            this.activity.sendLocalBroadcast("com.tallevex.tippy.ble.SEARCH_FOR_KNOWN_DEVICES");
        }
    }
}
