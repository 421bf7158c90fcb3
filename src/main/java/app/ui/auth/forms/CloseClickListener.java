/*
 * Finishes the change-password screen when clicked, without sending anything; the clicked view is
 * not used.
 */
package app.ui.auth.forms;

import android.view.View;

import com.tallevex.tippy.ui.auth.ChangePasswordActivity;

public final class CloseClickListener implements View.OnClickListener {

    public final ChangePasswordActivity activity;

    public CloseClickListener(ChangePasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
