/*
 * Handles the send button of the reset-password dialog. An empty field gets a long snackbar asking
 * for input, and an address that NetworkUtils.isValidEmail rejects gets a short toast. A valid
 * address clears the status text, shows the progress bar and goes to the listener the fragment
 * took from its host activity.
 */
package app.ui.auth.forms;

import android.view.View;
import android.widget.Toast;

import app.util.NetworkUtils;

import com.tallevex.tippy.R;
import com.google.android.material.snackbar.Snackbar;

public final class ResetEmailClickListener implements View.OnClickListener {

    public final ResetPasswordDialogFragment fragment;

    public ResetEmailClickListener(ResetPasswordDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (!fragment.emailInput.getText().toString().equals("")) {
            if(NetworkUtils.isValidEmail(fragment.emailInput.getText().toString())) {
                fragment.statusText.setText("");
                fragment.progressBar.setVisibility(View.VISIBLE);
                // listener is set in onAttach and cleared in onDetach, so this call needs the
                // fragment to still be attached.
                fragment.listener.onEmailSubmitted(fragment.emailInput.getText().toString());
            } else {
                Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
            }
        } else {
            Snackbar.make(fragment.rootView, fragment.getResources().getString(R.string.insert_name), Snackbar.LENGTH_LONG).show();
        }
    }
}
