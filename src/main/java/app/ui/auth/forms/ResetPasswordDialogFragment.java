/*
 * Dialog fragment that asks for an e-mail address to reset a password. onAttach requires the host
 * to implement OnResetPasswordListener and stores it. onCreateView inflates the layout, strips the
 * dialog's title and background, and keeps public references to the input, progress bar and status
 * text. It also wires the send button to ResetEmailClickListener, which reads those fields.
 * onDetach clears the listener.
 */
package app.ui.auth.forms;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tallevex.tippy.R;

public class ResetPasswordDialogFragment extends DialogFragment {

    public OnResetPasswordListener listener;
    public EditText emailInput;
    public ProgressBar progressBar;
    public TextView statusText;

    public View rootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);


        // A host that does not implement the interface fails here, at attach time, with a
        // RuntimeException naming the host, instead of on the first click.
        if (context instanceof OnResetPasswordListener) {
            listener = (OnResetPasswordListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnResetPasswordFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the DialogFragment adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_resetpassword_dialog,container,false);

        // No title bar and a transparent window background, so only the inflated layout is drawn.
        // requireDialog throws IllegalStateException if the fragment has no dialog.
        requireDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        requireDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView sendButton = rootView.findViewById(R.id.dialogSendEmailButton);
        emailInput = rootView.findViewById(R.id.email_reset_password_textinput);
        progressBar = rootView.findViewById(R.id.progressbar_new_password);
        statusText = rootView.findViewById(R.id.progressbar_new_password_text);
        sendButton.setOnClickListener(new ResetEmailClickListener(this));

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to its former host.
        listener = null;
    }


    /**
     * Implemented by the host activity and called with the address only after
     * ResetEmailClickListener has accepted it.
     */
    public interface OnResetPasswordListener {
        void onEmailSubmitted(String email);
    }
}
