/*
 * On click, passes the dialog's tippyPosition to its listener and then dismisses it. The listener
 * must be non-null, which holds between onAttach and onDetach.
 */
package app.ui.dialog;

import android.view.View;

public final class BrokenDeviceOptionClickListener implements View.OnClickListener {

    private final BrokenDeviceDialog fragment;

    public BrokenDeviceOptionClickListener(BrokenDeviceDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        BrokenDeviceDialog dialog = fragment;

        dialog.listener.onOptionSelected(dialog.tippyPosition);

        dialog.dismiss();
    }
}
