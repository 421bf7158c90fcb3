package app.ui;

import android.widget.Toast;

import com.tallevex.tippy.ui.TippyActivity;

/**
 * Shows a short "No Network" toast on the host activity.
 */
public class TippyNoNetworkToastRunnable implements Runnable {
    public final TippyActivity activity;

    public TippyNoNetworkToastRunnable(TippyActivity tippyActivity) {
        this.activity = tippyActivity;
    }

    @Override
    public void run() {
        Toast.makeText(this.activity.mHostActivity, "No Network", Toast.LENGTH_SHORT).show();
    }
}
