package app.ui;

import app.rating.dialog.RatingDialog;

import com.tallevex.tippy.ui.MainActivity;

public final class SecondaryDialogDismissListener implements RatingDialog.Builder.ThresholdFailedListener {
    public static final SecondaryDialogDismissListener INSTANCE = new SecondaryDialogDismissListener();

    @Override // app.rating.dialog.RatingDialog.Builder.ThresholdFailedListener
    public final void onThresholdFailed(RatingDialog dialog, float value, boolean state) {
        String tag = MainActivity.TAG;
        dialog.dismiss();
    }
}
