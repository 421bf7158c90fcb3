/*
 * Closes the rating dialog once a rating clears its threshold. The value and state are ignored,
 * and the single stateless INSTANCE can be shared by every dialog.
 */
package app.ui;

import app.rating.dialog.RatingDialog;

public final class PrimaryDialogDismissListener implements RatingDialog.Builder.ThresholdClearedListener {
    public static final PrimaryDialogDismissListener INSTANCE = new PrimaryDialogDismissListener();

    @Override // app.rating.dialog.RatingDialog.Builder.ThresholdClearedListener
    public final void onThresholdCleared(RatingDialog dialog, float value, boolean state) {
        dialog.dismiss();
    }
}
