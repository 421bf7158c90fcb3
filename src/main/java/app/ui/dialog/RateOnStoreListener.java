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
            Intent newIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + dialog.requireActivity().getPackageName()));
            dialog.startActivity(newIntent);
            // Reached only when startActivity did not throw ActivityNotFoundException; otherwise
            // dismiss is skipped.
            dialog.dismiss();
        } catch (ActivityNotFoundException e) {
            // No app can open the store page
        }
    }
}
