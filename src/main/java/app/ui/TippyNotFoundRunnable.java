/*
 * When run, reports a device that has not been found, unless mIsTippyFound is set or the activity
 * is finishing. It cancels any progress dialog and shows a not-found dialog. It then broadcasts
 * DISCONNECT_ALL_UNKNOW followed by SEARCH_FOR_KNOWN_DEVICES.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.tallevex.tippy.R;
import com.tallevex.tippy.ui.TippyActivity;

public class TippyNotFoundRunnable implements Runnable {
    public final TippyActivity activity;

    public TippyNotFoundRunnable(TippyActivity tippyActivity) {
        this.activity = tippyActivity;
    }

    @Override
    public void run() {
        // The activity is checked so that a dialog is never attached to a window that is closing.
        if (!this.activity.mIsTippyFound && !this.activity.isFinishing()) {
            ProgressDialog progressDialog = this.activity.mProgressDialog;
            if (progressDialog != null) {
                // cancel() rather than dismiss() also fires any cancel listener set on the
                // progress dialog.
                progressDialog.cancel();
            }
            // The dialog is built on mHostActivity with AppCompatAlertDialogStyle, and its
            // Continue button only closes it.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.activity.mHostActivity, R.style.AppCompatAlertDialogStyle);
            dialogBuilder.setTitle(this.activity.getResources().getString(R.string.tippy_not_found));
            dialogBuilder.setMessage(this.activity.getResources().getString(R.string.tippy_not_found_instruction));
            dialogBuilder.setPositiveButton(this.activity.getResources().getString(R.string.continue_label), new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            dialogBuilder.setIcon(R.drawable.ic_child);
            dialogBuilder.show();
            // The disconnect broadcast is always sent before the search broadcast, and both go out
            // after the dialog is shown.
            this.activity.sendLocalBroadcast("com.tallevex.tippy.ble.DISCONNECT_ALL_UNKNOW");
            this.activity.sendLocalBroadcast("com.tallevex.tippy.ble.SEARCH_FOR_KNOWN_DEVICES");
        }
    }
}
