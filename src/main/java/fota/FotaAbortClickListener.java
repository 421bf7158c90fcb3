package fota;

import android.view.View;

import com.tallevex.tippy.R;
import com.tallevex.tippy.fota.FotaActivity;

/**
 * Asks for confirmation before aborting. Nothing is stopped until the positive button is pressed.
 */
public class FotaAbortClickListener implements View.OnClickListener {

    public final FotaActivity activity;

    public FotaAbortClickListener(FotaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        d.b.c.g_2.a builder = new d.b.c.g_2.a(activity, R.style.AppCompatAlertDialogStyle);
        String title = activity.getString(R.string.firmware_abort_dialog_title);
        builder.a_4.a_9 = title;
        String message = activity.getString(R.string.firmware_abort_dialog_message);
        builder.a_4.b_4 = message;
        // Confirming goes to FotaAbortConfirmListener; declining only closes the dialog.
        builder.g(
                activity.getString(R.string.firmware_abort_dialog_positive),
                new FotaAbortConfirmListener(activity)
        );
        builder.e(
                activity.getString(R.string.firmware_abort_dialog_negative),
                new FotaAbortCancelListener(activity)
        );
        builder.h();
    }

}
