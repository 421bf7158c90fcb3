/*
 * Restarts the known-device search from a dialog button. Pending work on the activity's
 * mSearchHandler is cleared first, and then SEARCH_FOR_KNOWN_DEVICES goes out as a local
 * broadcast.
 */
package app.ui;

import android.content.DialogInterface;

import com.tallevex.tippy.ui.TippyActivity;

public class SearchKnownDevicesClickListener implements DialogInterface.OnClickListener {
    public final TippyActivity activity;

    public SearchKnownDevicesClickListener(TippyActivity tippyActivity) {
        this.activity = tippyActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        TippyActivity tippyActivity = this.activity;
        // The search is cancelled, so its pending not-found check goes too.
        tippyActivity.mSearchHandler.removeCallbacksAndMessages(null);
        tippyActivity.sendLocalBroadcast("com.tallevex.tippy.ble.SEARCH_FOR_KNOWN_DEVICES");
    }
}
