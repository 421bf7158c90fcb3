/*
 * Click listener that closes the given BrokenDeviceDialog and does nothing else. The clicked view
 * is ignored.
 */
package app.ui.dialog;

import android.view.View;

public final class BrokenDeviceDismissListener implements View.OnClickListener {

    private final BrokenDeviceDialog fragment;

    public BrokenDeviceDismissListener(BrokenDeviceDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.dismiss();
    }
}
