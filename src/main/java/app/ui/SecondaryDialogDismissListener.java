package app.ui;

import app.rating.dialog.RatingDialog;

public final class SecondaryDialogDismissListener implements RatingDialog.Builder.ThresholdFailedListener {
    public static final SecondaryDialogDismissListener INSTANCE = new SecondaryDialogDismissListener();

    @Override // app.rating.dialog.RatingDialog.Builder.ThresholdFailedListener
    public final void onThresholdFailed(RatingDialog dialog, float value, boolean state) {
        dialog.dismiss();
    }
}
