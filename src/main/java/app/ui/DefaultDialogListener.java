package app.ui;

import app.rating.dialog.RatingDialog;

/**
 * A single shared instance; the rating dialog's own feedback field is not used by the app (its threshold listeners
 * dismiss the dialog and CustomRatingDialog collects the feedback), so a submitted form needs no handling here.
 */
public final class DefaultDialogListener implements RatingDialog.Builder.FormListener {
    public static final DefaultDialogListener INSTANCE = new DefaultDialogListener();

    @Override // app.rating.dialog.RatingDialog.Builder.FormListener
    public final void onFormSubmitted(String feedback) {
    }
}
