package app.ui;

import android.widget.Toast;

import com.tallevex.tippy.ui.TippyActivity;

/**
 * Shows a short "No Network" toast through the host activity reached via the owning click
 * listener. The 0 is Toast.LENGTH_SHORT.
 */
public final class NoNetworkToastRunnable implements Runnable {
    public final TippyActivity.ButtonClickListener owner;

    public NoNetworkToastRunnable(TippyActivity.ButtonClickListener buttonClickListener) {
        this.owner = buttonClickListener;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Toast.makeText(this.owner.this$0.hostActivity, "No Network", 0).show();
    }
}
