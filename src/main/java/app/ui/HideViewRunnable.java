package app.ui;

import com.tallevex.tippy.ui.MainActivity;

public final class HideViewRunnable implements Runnable {
    public final MainActivity activity;

    public HideViewRunnable(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // 8 is View.GONE, so the loading layout also stops taking space.
        this.activity.loadingLayout.setVisibility(8);
    }
}
