/*
 * Dialog button listener that does nothing on click; the dialog still closes through its own
 * button handling. The TippyActivity argument is not stored.
 */
package app.ui;

import android.content.DialogInterface;

import com.tallevex.tippy.ui.TippyActivity;

public class NoOpClickListener implements DialogInterface.OnClickListener {
    public NoOpClickListener(TippyActivity tippyActivity) {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
