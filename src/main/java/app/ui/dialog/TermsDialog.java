/*
 * Shows the terms and conditions in a WebView inside a dialog with no title and a transparent
 * background, plus a continue button that dismisses it. onCreateView saves the activity and stores
 * the views in public fields. It then installs a WebViewClient that swaps the spinner layout for
 * the terms when a page finishes and shows a toast on load errors. Finally it loads a page chosen
 * by the language resource, passing each URL through VolleyHelper.rewrite. newInstance stores a
 * boolean under "optional" in the arguments.
 */
package app.ui.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.api.VolleyHelper;

import com.tallevex.tippy.R;

import java.util.Objects;

/**
 * Terms and conditions dialog
 */
public class TermsDialog extends DialogFragment {

    /** Activity. */
    public Activity activity;

    /** Web View with terms */
    public WebView webView;

    /** Layout containing terms. */
    public ScrollView termsLayout;

    /** spinnerLayout. */
    public RelativeLayout spinnerLayout;


    /**
     * Creates a new instance.
     */
    public static TermsDialog newInstance(Boolean optional) {
        // The Boolean is unboxed for putBoolean, so it must not be null.
        TermsDialog termsDialog = new TermsDialog();

        Bundle args = new Bundle();
        args.putBoolean("optional", optional);
        termsDialog.setArguments(args);

        return termsDialog;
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

        // Save activity
        this.activity = this.getActivity();

        // Set root view
        View rootView = inflater.inflate(R.layout.fragment_terms_dialog, container, false);

        // Set background transparent
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Like requestWindowFeature above, this needs the fragment to be shown as a dialog, so
        // that getDialog() and its window are non-null.
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        this.webView = rootView.findViewById(R.id.terms_webview);

        // Get buttons reference
        LinearLayout paddingLinearLayout = rootView.findViewById(R.id.fragment_terms_dialog_bottom_layout);
        // The continue button is found by position, not by id. It must be the first child of the
        // bottom layout, and the cast fails if that child is not a Button.
        Button acceptTermsConditionsButton = (Button) paddingLinearLayout.getChildAt(0);

        this.termsLayout = rootView.findViewById(R.id.termsFragment_termsLayout);
        this.spinnerLayout = rootView.findViewById(R.id.termsFragment_spinnerLayout);

        // These callbacks run on later page events, after onCreateView has returned, and reach the
        // stored fields through TermsDialog.this.
        this.webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                // Show the terms layout
                TermsDialog.this.termsLayout.setVisibility(View.VISIBLE);

                // The spinner is hidden only here. onReceivedError leaves it as it is and just
                // shows a toast.
                TermsDialog.this.spinnerLayout.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Uses the activity saved at the start of onCreateView and shows WebView's description as
                // given.
                Toast.makeText(TermsDialog.this.activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }

        });

        // Throws NullPointerException when getActivity() gives null. Any language value not listed below
        // loads the English page.
        switch (Objects.requireNonNull(this.getActivity()).getResources().getString(R.string.language)) {
            // The address actually loaded is whatever VolleyHelper.rewrite returns for each URL
            // below.
            case "it": // Italian
                this.webView.loadUrl(VolleyHelper.rewrite("https://app-backend.example/app/terms/it.html"));
                break;
            case "en": // English
                this.webView.loadUrl(VolleyHelper.rewrite("https://app-backend.example/app/terms/en.html"));
                break;
            case "ar": // Arabic
                this.webView.loadUrl(VolleyHelper.rewrite("https://app-backend.example/app/terms/ar.html"));
                break;
            case "iw": // Hebrew (old code)
                this.webView.loadUrl(VolleyHelper.rewrite("https://app-backend.example/app/terms/iw.html"));
                break;
            default:
                this.webView.loadUrl(VolleyHelper.rewrite("https://app-backend.example/app/terms/en.html"));
                break;
        }

        // Set continue button label
        acceptTermsConditionsButton.setText(this.getString(R.string.continue_label));
        // The button is clickable as soon as the view is built, even before the page has loaded.
        acceptTermsConditionsButton.setClickable(true);
        acceptTermsConditionsButton.setAllCaps(true);

        // Accept terms and conditions listener
        acceptTermsConditionsButton.setOnClickListener(new TermsAcceptListener(this));

        return rootView;
    }
}
