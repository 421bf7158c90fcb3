/*
 * Negative button of the abort dialog: it only dismisses the dialog and leaves the update running.
 * The activity argument is not stored.
 */
package fota;

import android.content.DialogInterface;

import com.tallevex.tippy.fota.FotaActivity;

public class FotaAbortCancelListener implements DialogInterface.OnClickListener {

    public FotaAbortCancelListener(FotaActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
