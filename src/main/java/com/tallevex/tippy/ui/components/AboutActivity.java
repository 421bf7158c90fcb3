/*
 * Shows the about screen: the installed version name, trademark text rendered from HTML, and
 * entries that open the licenses and terms. onCreate looks up the views and attaches one shared
 * AboutClickListener. That listener switches on the clicked view's id to close the screen or to
 * show a dialog fragment through the support fragment manager.
 */
package com.tallevex.tippy.ui.components;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import app.ui.dialog.LicensesDialog;
import app.ui.dialog.TermsDialog;

import com.tallevex.tippy.R;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    /**********************
     * Data Members
     **********************/
    public Activity activity;
    public Toolbar toolbar;
    public ImageView leftButton;
    public TextView versionText;
    public TextView trademarksText;
    public TextView licensesText;
    public TextView termsText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        this.activity = this;

        this.toolbar = findViewById(R.id.toolbar_about);

        if (this.toolbar != null) {
            // The toolbar becomes the support action bar, and its left button is looked up only
            // inside this branch.
            setSupportActionBar(this.toolbar);
            this.leftButton = findViewById(R.id.widgetToolbar_leftButton);
        }


        this.versionText = findViewById(R.id.about_text_version);
        try {
            // Reads the versionName of this app's own package. If the lookup throws
            // NameNotFoundException, the stack trace is printed and the version text keeps its
            // layout default.
            String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            versionText.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        this.trademarksText = findViewById(R.id.about_text_trademarks);
        // The string resource holds HTML markup, so fromHtml turns it into styled text before
        // display.
        this.trademarksText.setText(Html.fromHtml(getString(R.string.about_tippy_trademarks)));
        this.licensesText = findViewById(R.id.about_text_licenses);
        this.termsText = findViewById(R.id.about_terms_of_service);

        AboutClickListener clickListener = new AboutClickListener();
        this.leftButton.setOnClickListener(clickListener);
        this.licensesText.setOnClickListener(clickListener);
        this.trademarksText.setOnClickListener(clickListener);
        this.termsText.setOnClickListener(clickListener);
    }

    public class AboutClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            FragmentManager manager = AboutActivity.this.getSupportFragmentManager();
            // Dispatches on the clicked view's id, and ids without a case do nothing. The tags
            // passed to show name each fragment in the fragment manager.
            switch (v.getId()) {
                case R.id.widgetToolbar_leftButton:
                    AboutActivity.this.finish();
                    break;
                case R.id.about_terms_of_service:
                    TermsDialog fragment = TermsDialog.newInstance(Boolean.TRUE);
                    fragment.show(manager, "TermsFragment");
                    break;
                case R.id.about_text_licenses:
                    new LicensesDialog().show(manager, "LicensesFragment");
                    break;
            }
        }
    }
}
