/*
 * Shows a static licenses layout in a dialog with no title bar and a transparent window
 * background. Both window changes are made in onCreateView through getDialog(), which must be
 * non-null there, so the fragment has to be shown as a dialog rather than embedded.
 */
package app.ui.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.tallevex.tippy.R;

/**
 * Licenses Dialog.
 */
public class LicensesDialog extends DialogFragment {

    /**
     * Constructor.
     */
    public LicensesDialog() {
        // empty
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
    final LayoutInflater inflater,
    final ViewGroup container,
    final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_licenses_dialog, container, false);
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        return rootView;
    }
}
