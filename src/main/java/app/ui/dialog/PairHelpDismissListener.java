/*
 * Click listener that only dismisses the PairHelpDialog it was built with. The clicked view is not
 * used.
 */
package app.ui.dialog;

import android.view.View;

public final class PairHelpDismissListener implements View.OnClickListener {

    private final PairHelpDialog dialog;

    public PairHelpDismissListener(PairHelpDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.dismiss();
    }
}
