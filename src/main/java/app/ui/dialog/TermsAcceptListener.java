package app.ui.dialog;

import android.view.View;

public final class TermsAcceptListener implements View.OnClickListener {

    private final TermsDialog dialog;

    public TermsAcceptListener(TermsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Only dismiss is called; this listener stores nothing about acceptance.
        dialog.dismiss();
    }
}
