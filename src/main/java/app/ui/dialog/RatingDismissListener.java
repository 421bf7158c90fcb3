/*
 * Dismisses the CustomRatingDialog it holds. The dialog wires it to the dismiss button of the
 * branch used for ratings above 3.
 */
package app.ui.dialog;

import android.view.View;

/**
 * Dismisses the rating dialog
 */
public final class RatingDismissListener implements View.OnClickListener {

    private final CustomRatingDialog dialog;

    public RatingDismissListener(CustomRatingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
