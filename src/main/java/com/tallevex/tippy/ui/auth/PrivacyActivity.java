/*
 * Shows a privacy policy fetched from the server and returns the user's consent to the caller as
 * result extras. onCreate binds the views, starts the fetch when a network is available, and reads
 * intent extras that can show a terms dialog or make the screen unclosable. The reply comes back
 * through onResult under type 21. It is parsed with Gson, and on the UI thread it fills the
 * version text and HTML body and builds mandatory and optional checkboxes from ';'-separated
 * labels. setAcceptEnabled then swaps the accept button between a listener that finishes with
 * RESULT_OK and one that scrolls up and highlights the mandatory boxes in red.
 */
package com.tallevex.tippy.ui.auth;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import app.api.ApiRequests;
import app.callback.ResultCallback;
import app.ui.auth.forms.PrivacyCheckChangeListener;
import app.ui.auth.forms.PrivacyContinueClickListener;
import app.ui.auth.forms.PrivacyDeclineClickListener;
import app.ui.dialog.TermsDialog;
import app.util.NetworkUtils;
import com.google.gson.Gson;

import com.tallevex.tippy.R;
import com.tallevex.tippy.model.Privacy;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyActivity extends AppCompatActivity implements ResultCallback
{
    public static final String TAG = PrivacyActivity.class.getSimpleName();
    /**
     * Set to this in onCreate and handed to the network check, the fetch and the click listeners
     * as their activity.
     */
    public PrivacyActivity activityRef;
    public TextView versionTextView;

    public Button acceptButton;
    /**
     * Set only from the IS_UNCLOSABLE extra in onCreate; when true, back presses are ignored and
     * the toolbar is hidden.
     */
    public boolean unclosable = false;
    public RelativeLayout loadingLayout;
    public int counter = 0;

    @Override
    public AssetManager getAssets()
    {
        // Returns the asset manager of the activity's own resources.
        return getResources().getAssets();
    }
    @Override
    public void onBackPressed()
    {
        // In unclosable mode the back key does nothing, so the screen can only be left through the
        // accept button.
        if(unclosable)
            return;

        Intent returnIntent = new Intent();
        // RESULT_CANCELED carries no extras, so a caller checking for RESULT_OK, such as
        // RegisterActivity, does nothing.
        setResult(RESULT_CANCELED,returnIntent);
        finish();
    }

    /**
     * The button has no listener from this class until the first call, which happens only after a
     * successful type 21 reply. Each call replaces the previous listener, so the last value passed
     * decides what a click does.
     */
    public final void setAcceptEnabled(boolean value)
    {
        // Captured as final so the disabled listener can later paint this same layout red.
        final LinearLayout check_layout = findViewById(R.id.privacy_activity_checkboxlayout_mandatory);
        if(value)
        {
            acceptButton.setAlpha(1f);
            // Clears any red background left by an earlier click while the button was disabled.
            check_layout.setBackground(null);
            acceptButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Each checkbox state is encoded as "1" or "0", separated by ';'
                    StringBuilder sb = new StringBuilder();

                    LinearLayout check_layout_callback = findViewById(R.id.privacy_activity_checkboxlayout_mandatory);
                    // Every child of the layout must be a CheckBox, or the cast throws. For three
                    // boxes with the first and third ticked, this loop builds "1;0;1"; an empty
                    // layout gives "".
                    for (int i = 0; i < check_layout_callback.getChildCount(); i++)
                    {
                        CheckBox cb = (CheckBox) check_layout_callback.getChildAt(i);

                        if (i != 0)
                            sb.append(";");

                        sb.append(cb.isChecked() ? "1" : "0");
                    }

                    String mandatoryCheckValues = sb.toString();
                    // Resets the builder so the optional values don't get appended to the
                    // mandatory string.
                    sb.setLength(0);

                    LinearLayout check_layout_callback_opt = findViewById(R.id.privacy_activity_checkboxlayout_optional);
                    for (int i = 0; i < check_layout_callback_opt.getChildCount(); i++)
                    {
                        CheckBox cb = (CheckBox) check_layout_callback_opt.getChildAt(i);

                        if (i != 0)
                            sb.append(";");

                        sb.append(cb.isChecked() ? "1" : "0");
                    }

                    String optionalCheckValues = sb.toString();

                    // The version sent back is whatever the version view shows, which onResult
                    // filled from the parsed policy.
                    TextView privacyVersionTextView = findViewById(R.id.privacy_activity_version_tv);

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("PRIVACY_VERSION", privacyVersionTextView.getText().toString());
                    returnIntent.putExtra("PRIVACY_MANDATORY_CHECK", mandatoryCheckValues);
                    returnIntent.putExtra("PRIVACY_OPTIONAL_CHECK", optionalCheckValues);

                    setResult(RESULT_OK,returnIntent);
                    finish();
                }
            });
        }
        else
        {
            acceptButton.setAlpha(0.3f);
            acceptButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final ScrollView myScrollView = findViewById(R.id.privacy_activity_scrollview_check);
                    // Scrolls the checkbox area to the top so the mandatory boxes come into view
                    // before they are highlighted.
                    myScrollView.fullScroll(ScrollView.FOCUS_UP);

                    check_layout.setBackgroundColor(getResources().getColor(R.color.red_200));
                }
            });
        }
    }
    @Override
    public void onResult(int responseType, boolean success, int responseCode, String result)
    {
        // Only response type 21, the policy fetch, is handled; other types are ignored.
        switch(responseType)
        {
            case 21:
            {
                if(success)
                {
                    Gson gson = new Gson();
                    final Privacy parsed = gson.fromJson(result, Privacy.class);
                    // The view changes are posted to the UI thread because they touch views.
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            versionTextView.setText(parsed.getVersion());
                            WebView textBody = findViewById(R.id.privacy_activity_textbody) ;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                textBody.loadData(parsed.getBody(), "text/html", "UTF-8");
                            else
                                textBody.loadData(parsed.getBody(), "text/html", "UTF-8");

                            LinearLayout check_layout_mandatory = findViewById(R.id.privacy_activity_checkboxlayout_mandatory);
                            // An empty check list creates no mandatory boxes. The accept button is
                            // then enabled at once further down.
                            if(!parsed.getChecks().equals(""))
                            {
                                String[] values = parsed.getChecks().split(";");

                                for (String s : values)
                                {
                                    CheckBox cb = new CheckBox(PrivacyActivity.this);
                                    cb.setId(0);
                                    cb.setText(s);
                                    cb.setChecked(false);
                                    // Only mandatory boxes get a change listener, which receives
                                    // the full label array.
                                    cb.setOnCheckedChangeListener(new PrivacyCheckChangeListener(PrivacyActivity.this, values));
                                    check_layout_mandatory.addView(cb);
                                }
                            }

                            LinearLayout check_layout_optional = findViewById(R.id.privacy_activity_checkboxlayout_optional);
                            // Optional checks may be null or empty, and either case skips building
                            // them.
                            if(parsed.getChecks_optional() != null && !parsed.getChecks_optional().equals(""))
                            {
                                String[] values = parsed.getChecks_optional().split(";");
                                for (String s : values)
                                {
                                    CheckBox cb = new CheckBox(PrivacyActivity.this);
                                    cb.setId(0);
                                    cb.setText(s);
                                    cb.setTextSize(12);
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    // A 15 px top margin separates each optional box from the one
                                    // above it.
                                    params.setMargins(0, 15, 0, 0);
                                    cb.setLayoutParams(params);
                                    // Optional boxes get no change listener, so ticking them never
                                    // changes the accept button's state.
                                    check_layout_optional.addView(cb);
                                }
                            }

                            // Accept starts disabled after the boxes are built, unless there is no
                            // mandatory box to tick. In this class it is switched only through
                            // setAcceptEnabled.
                            setAcceptEnabled(parsed.getChecks().equals(""));
                            loadingLayout.setVisibility(View.GONE);
                            // Hides the error layout in case an earlier failed fetch had shown it.
                            findViewById(R.id.privacy_activity_download_error_layout).setVisibility(View.GONE);
                        }
                    });
                }
                else
                {
                    // On failure the error layout is shown and made clickable, and the loading
                    // indicator is hidden.
                    RelativeLayout privacyErrorLayout = findViewById(R.id.privacy_activity_download_error_layout);
                    privacyErrorLayout.setVisibility(View.VISIBLE);
                    privacyErrorLayout.setOnClickListener(new PrivacyContinueClickListener(activityRef));
                    loadingLayout.setVisibility(View.GONE);
                }
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        // Kept as a field so the listeners and callbacks below receive the activity itself.
        activityRef = this;

        Toolbar privacyToolbar = findViewById(R.id.privacy_activity_toolbar);
        setSupportActionBar(privacyToolbar);
        if (privacyToolbar != null)
        {
            getDelegate().setSupportActionBar(privacyToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            ImageView declineIcon = findViewById(R.id.widgetToolbar_leftButton);
            // The decline icon is wired only when the toolbar exists in the layout.
            declineIcon.setOnClickListener(new PrivacyDeclineClickListener(activityRef));
        }

        acceptButton = findViewById(R.id.privacy_activity_accept_btn);
        versionTextView = findViewById(R.id.privacy_activity_version_tv);
        loadingLayout = findViewById(R.id.privacy_activity_loading_layout);

        // Without a network no fetch starts and the loading layout stays as inflated. The accept
        // button then has no listener from this class.
        if(NetworkUtils.isNetworkAvailable(activityRef))
        {
            loadingLayout.setVisibility(View.VISIBLE);
            ApiRequests.fetchPrivacyPolicy(activityRef);
        }

        // RegisterActivity sets this extra to true when it opens the screen for a new user.
        if(getIntent().getBooleanExtra("NEED_TO_SHOW_DISCLAIMER", false))
        {
            FragmentManager fm = getSupportFragmentManager();
            TermsDialog newFragment = TermsDialog.newInstance(false);
            newFragment.show(fm,TermsDialog.class.getSimpleName());
        }

        if(getIntent().getBooleanExtra("IS_UNCLOSABLE", false))
        {
            // Hiding the toolbar also hides the decline icon, and together with the back-key check
            // this leaves accept as the only exit.
            if (privacyToolbar != null)
                privacyToolbar.setVisibility(View.GONE);
            unclosable = true;
        }

        if(unclosable)
            acceptButton.setText(getResources().getString(R.string.save));
    }
}
