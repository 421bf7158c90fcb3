package app.ui.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import d.m.b.k_2;

import com.tallevex.tippy.R;

/**
 * Licenses Dialog.
 */
public class LicensesDialog extends k_2 {

    /**
     * Constructor.
     */
    public LicensesDialog() {
        // empty
    }

    @Override
    public void R(final Bundle savedInstanceState) {
        super.R(savedInstanceState);
    }

    @Override
    public View U(
    final LayoutInflater inflater,
    final ViewGroup container,
    final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_licenses_dialog, container, false);
        // Same window setup as TermsDialog: no title feature and a transparent background, both
        // set while building the view.
        this.a_23.requestWindowFeature(Window.FEATURE_NO_TITLE);
        a_23.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        return rootView;
    }
}
