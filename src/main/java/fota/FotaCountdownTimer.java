/*
 * Countdown bound to a FotaActivity. Each tick marks the activity's timer as running and refreshes
 * its countdown text. When time runs out, it clears that flag and shows the update failure
 * message.
 */
package fota;

import android.os.CountDownTimer;

import com.tallevex.tippy.R;
import com.tallevex.tippy.fota.FotaActivity;

public class FotaCountdownTimer extends CountDownTimer {

    public final FotaActivity activity;

    public FotaCountdownTimer(FotaActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onFinish() {
        activity.timerRunning = false;
        activity.showUpdateResult(activity.getString(R.string.firmware_update_failure_message));
    }

    @Override
    public void onTick(long l) {
        // timerRunning stays true from each tick until onFinish or the shown result clears it.
        activity.timerRunning = true;
        activity.updateCountdownText(l);
    }
}
