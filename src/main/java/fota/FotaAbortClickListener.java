/*
 * Click handler that asks the user to confirm aborting a firmware update. It builds an
 * AppCompat-styled alert from string resources. The positive button goes to
 * FotaAbortConfirmListener, which ends the update with a failure result. The negative button goes
 * to FotaAbortCancelListener, which only closes the dialog.
 */
package fota;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.tallevex.tippy.R;
import com.tallevex.tippy.fota.FotaActivity;

public class FotaAbortClickListener implements View.OnClickListener {

    public final FotaActivity activity;

    public FotaAbortClickListener(FotaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        String title = activity.getString(R.string.firmware_abort_dialog_title);
        builder.setTitle(title);
        String message = activity.getString(R.string.firmware_abort_dialog_message);
        builder.setMessage(message);
        builder.setPositiveButton(
                activity.getString(R.string.firmware_abort_dialog_positive),
                new FotaAbortConfirmListener(activity)
        );
        builder.setNegativeButton(
                activity.getString(R.string.firmware_abort_dialog_negative),
                new FotaAbortCancelListener(activity)
        );
        builder.show();
    }

}
