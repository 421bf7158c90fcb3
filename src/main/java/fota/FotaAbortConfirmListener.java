/*
 * Positive button of the abort dialog: it closes the dialog and cancels the countdown while
 * FotaCountdownTimer marks it as running. It then shows the update failure message.
 */
package fota;

import android.content.DialogInterface;

import com.tallevex.tippy.R;
import com.tallevex.tippy.fota.FotaActivity;

public class FotaAbortConfirmListener implements DialogInterface.OnClickListener {

    public final FotaActivity activity;

    public FotaAbortConfirmListener(FotaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // FotaCountdownTimer sets timerRunning on each tick and clears it in onFinish.
        if (activity.timerRunning) {
            activity.reconnectionTimer.cancel();
        }
        activity.showUpdateResult(activity.getString(R.string.firmware_update_failure_message));
    }
}
