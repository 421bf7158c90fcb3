/*
 * Answers a star rating picked in the rating dialog by opening CustomRatingDialog on
 * MainActivity's support fragment manager.
 */
package app.ui;

import android.os.Bundle;

import app.rating.dialog.RatingDialog;
import app.ui.dialog.CustomRatingDialog;

import com.tallevex.tippy.ui.MainActivity;

/**
 * Keeps a reference to a MainActivity; a picked star rating opens CustomRatingDialog with it.
 */
public final class MainActivityDialogCallback implements RatingDialog.Builder.RatingListener {
    public final MainActivity activity;

    public MainActivityDialogCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // app.rating.dialog.RatingDialog.Builder.RatingListener
    public final void onRatingSelected(float rating, boolean thresholdCleared) {
        CustomRatingDialog dialog = new CustomRatingDialog();
        Bundle bundle = new Bundle();
        // The rating travels in the arguments bundle under RATING, for example 4.0 for four stars,
        // so the dialog keeps it if it is recreated.
        bundle.putFloat("RATING", rating);
        dialog.setArguments(bundle);
        dialog.show(this.activity.getSupportFragmentManager(), CustomRatingDialog.TAG);
    }
}
