package app.ui;

import android.content.DialogInterface;

public final class NoOpDialogListener implements DialogInterface.OnClickListener {

    public static final NoOpDialogListener instance = new NoOpDialogListener();

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // nothing to do, the dialog closes on its own
    }
}
