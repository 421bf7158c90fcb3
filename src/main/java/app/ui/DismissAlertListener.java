/*
 * Dialog button listener that dismisses its dialog whichever button fired; one stateless shared
 * instance serves all callers.
 */
package app.ui;

import android.content.DialogInterface;

public final class DismissAlertListener implements DialogInterface.OnClickListener {

    public final static DismissAlertListener instance = new DismissAlertListener();

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
