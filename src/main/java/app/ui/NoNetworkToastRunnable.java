package app.ui;

import android.widget.Toast;

import com.tallevex.tippy.ui.TippyActivity;

/**
 * Shows a short "No Network" toast through the host activity of the owning TippyActivity.
 */
public final class NoNetworkToastRunnable implements Runnable {
    public final TippyActivity owner;

    public NoNetworkToastRunnable(TippyActivity tippyActivity) {
        this.owner = tippyActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Toast.makeText(this.owner.mHostActivity, "No Network", Toast.LENGTH_SHORT).show();
    }
}
