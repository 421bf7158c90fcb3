/*
 * Dismisses the CustomRatingDialog it holds. It is wired to the dismiss button of the feedback
 * branch, so closing the dialog this way sends nothing.
 */
package app.ui.dialog;

import android.view.View;

/**
 * Closes the rating dialog
 */
public final class RatingCancelListener implements View.OnClickListener {

    private final CustomRatingDialog dialog;

    public RatingCancelListener(CustomRatingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
