/*
 * Dialog button listener that sends SEARCH_FOR_KNOWN_DEVICES as a local broadcast through the
 * TippyActivity and then closes the dialog.
 */
package app.ui;

import android.content.DialogInterface;

import com.tallevex.tippy.ui.TippyActivity;

public class SearchDismissClickListener implements DialogInterface.OnClickListener {
    public final TippyActivity activity;

    public SearchDismissClickListener(TippyActivity tippyActivity) {
        this.activity = tippyActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        TippyActivity tippyActivity = this.activity;
        // Unlike SearchKnownDevicesClickListener, this leaves mSearchHandler's pending callbacks
        // in place.
        tippyActivity.sendLocalBroadcast("com.tallevex.tippy.ble.SEARCH_FOR_KNOWN_DEVICES");
        dialogInterface.dismiss();
    }
}
