package app.ui;

import android.view.View;

import com.tallevex.tippy.ui.MainActivity;

public final class HideViewRunnable implements Runnable {
    public final MainActivity activity;

    public HideViewRunnable(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // GONE rather than INVISIBLE, so the loading layout also stops taking space.
        this.activity.loadingLayout.setVisibility(View.GONE);
    }
}
