package app.ui.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class RateOnStoreListener implements View.OnClickListener {

    private final CustomRatingDialog dialog;

    public RateOnStoreListener(CustomRatingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        CustomRatingDialog dialog = this.dialog;

        try {
            // The link is built from the running package name, so it follows whatever id the app
            // is installed under.
            Intent newIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + dialog.h().getPackageName()));
            dialog.F0(newIntent);
            // Reached only when F0 did not throw ActivityNotFoundException; otherwise H0 is
            // skipped.
            dialog.H0(false, false);
        } catch (ActivityNotFoundException e) {
            // No app can open the store page
        }
    }
}
