/*
 * Hides the settings screen's progress view, undoing the VISIBLE set by ClearCacheRunnable; GONE
 * also frees its layout space.
 */
package app.ui;

import android.view.View;

import com.tallevex.tippy.ui.SettingsActivity;

public final class HideSettingsViewRunnable implements Runnable {

    public final SettingsActivity activity;

    public HideSettingsViewRunnable(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.logoutProgress.setVisibility(View.GONE);
    }
}
