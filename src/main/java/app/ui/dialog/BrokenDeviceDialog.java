/*
 * Shows an instruction text chosen by a device type, with two buttons: one closes the dialog, the
 * other reports the stored position to the host and then closes it. The host must implement
 * BrokenDeviceListener and is taken as the listener at attach time. The type and position come
 * from the fragment arguments read in onCreate, which runs before onCreateView picks the text.
 * Both button listeners read this fragment's public fields at click time.
 */
package app.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tallevex.tippy.R;

/** Broken Device dialog. */
public class BrokenDeviceDialog extends DialogFragment {

    /** Listener. */
    public interface BrokenDeviceListener {
        void onOptionSelected(int position);
    }

    /** Device Type. */
    public int brokenDeviceType = 0;

    /** Tippy position. */
    public int tippyPosition = 0;

    /** Listener. */
    public BrokenDeviceListener listener;

    /**
     * Empty constructor.
     */
    public BrokenDeviceDialog() {
        // empty constructor
    }

    /**
     * Throws RuntimeException when the host context does not implement BrokenDeviceListener, so
     * this dialog can only be attached to a host that does.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof BrokenDeviceListener) {
            this.listener = (BrokenDeviceListener) context;
        } else {
            throw new RuntimeException(
            context.toString() + 
                " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both fields keep 0. A bundle that lacks either key also gives 0 from
        // getInt.
        if (this.getArguments() != null) {
            this.brokenDeviceType =
                this.getArguments().getInt("BROKEN_DEVICE_TYPE");
            this.tippyPosition =
                this.getArguments().getInt("TIPPY_POSITION");
        }
    }

    @Override
    public View onCreateView(
    final LayoutInflater inflater,
    final ViewGroup container,
    final Bundle savedInstanceState) {
        View rootView = inflater
            .inflate(R.layout.fragment_broken_device_info_dialog, container, false);

        TextView textInstruction = rootView.findViewById(R.id.broken_device_info_dialog_instruction);
        TextView textDismiss = rootView.findViewById(R.id.broken_device_info_dialog_dismiss_button);
        TextView textManage = rootView.findViewById(R.id.broken_device_info_dialog_manage_button);

        // Type 2 and any value other than 1, including the default 0, show the list_103
        // instruction. Only type 1 switches to the list_101 text.
        String textInstructionValue = this.getString(R.string.broken_device_dialog_instruction_list_103);

        switch(this.brokenDeviceType) {
            case 1:
                textInstructionValue = this.getString(R.string.broken_device_dialog_instruction_list_101);
                break;
            case 2:
                textInstructionValue = this.getString(R.string.broken_device_dialog_instruction_list_103);
                break;
            default:
                break;
        }

        textInstruction.setText(textInstructionValue);

        // Dismiss button
        textDismiss.setOnClickListener(new BrokenDeviceDismissListener(this));

        // Manage button
        textManage.setOnClickListener(new BrokenDeviceOptionClickListener(this));

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the host reference taken in onAttach.
        this.listener = null;
    }

    @Override
    public void onResume() {
        // Makes the window full width with its height fitted to the content. This is skipped when
        // the dialog or its window is absent, and it runs before super.onResume().
        if (this.getDialog() != null && this.getDialog().getWindow() != null) {
            this.getDialog().getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        super.onResume();
    }
}
