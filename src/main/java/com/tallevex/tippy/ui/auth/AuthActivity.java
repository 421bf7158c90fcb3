/*
 * Offers the ways to sign in: register, e-mail login, Google or Facebook. A social sign-in records
 * its provider in loginProvider and its token in accessToken, and both survive re-creation so
 * later results can read them. Google answers arrive in onActivityResult under request code 0 and
 * go to ApiRequests.checkUser, while Facebook answers reach FacebookLoginCallback. onResult type
 * 22 either authenticates at once or opens PrivacyActivity under code 810, whose answer
 * authenticates with the privacy choices or signs the provider out. A type 18 success opens
 * MainActivity and closes this screen.
 */
package com.tallevex.tippy.ui.auth;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tallevex.tippy.R;
import app.callback.ResultCallback;
import com.tallevex.tippy.model.DataManager;
import app.api.ApiRequests;
import com.tallevex.tippy.ui.MainActivity;
import app.util.NetworkUtils;
import app.ui.auth.forms.AuthCompleteListener;
import app.ui.auth.forms.GraphCallbackAdapter;
import app.ui.auth.forms.ShowProgressRunnable;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;

/**
 * Implementing ResultCallback lets this activity be passed to ApiRequests, with outcomes handled
 * in onResult by response type.
 */
public class AuthActivity extends AppCompatActivity implements ResultCallback,
        GoogleApiClient.OnConnectionFailedListener{

    public String tag = AuthActivity.class.getSimpleName();
    /**
     * Same object as this, set first in onCreate so the listeners and inner classes can use it as
     * their context.
     */
    public Activity activity;
    /**
     * Overlay shown while a social sign-in request runs; results, cancellations and errors hide it
     * again.
     */
    public RelativeLayout loadingLayout;
    public CallbackManager callbackManager;
    public LoginButton facebookLoginButton;
    /**
     * Holds "google" or "facebook", set only when the device is online at click time; the switches
     * on it act on no other value.
     */
    public String loginProvider;
    // Token of the signed-in social account
    public String accessToken;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // A screen re-created while the privacy or sign-in screen is open gets its provider back.
        if (savedInstanceState != null) {
            loginProvider = savedInstanceState.getString("loginProvider");
            accessToken = savedInstanceState.getString("accessToken");
        }
        setContentView(R.layout.activity_auth);
        // Click Listeners
        AuthClickListener authClickListener = new AuthClickListener();
        // Version text
        TextView versionText = findViewById(R.id.textVersion);
        try {
            // Flag 0 asks for no extra package details; only versionName is shown, and a failed
            // lookup leaves the layout's text in place.
            PackageInfo pInfo = this.activity.getPackageManager().getPackageInfo(
                    this.activity.getPackageName(), 0);
            versionText.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //Default
        TextView signInDefault = findViewById(R.id.sign_in_default);
        signInDefault.setOnClickListener(authClickListener);
        Button signInRegister = findViewById(R.id.btn_register);
        signInRegister.setOnClickListener(authClickListener);
        // Loading layout
        loadingLayout = findViewById(R.id.auth_activity_loading_layout);
        // Google
        GoogleSignInOptions gso = GoogleSignInOptions.DEFAULT_SIGN_IN;

        // Asking for an ID token with the web client id makes the signed-in account carry the
        // token that later becomes accessToken; the e-mail is requested because checkUser is
        // called with it.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(gso)
                .requestProfile()
                .requestEmail()
                .requestIdToken(this.getString(R.string.default_web_client_id))
                .build();

        // Kept in the DataManager singleton so the click listener can start sign-in and the
        // privacy-cancel path can sign out with the same client.
        DataManager.getinstance().setGoogleSignInClient(GoogleSignIn.getClient(this, signInOptions));
        // set the per-part click listener
        RelativeLayout googleButton = findViewById(R.id.google_sign_in_button);
        googleButton.setOnClickListener(authClickListener);
        // Facebook
        callbackManager = CallbackManager.Factory.create();

        facebookLoginButton = findViewById(R.id.facebook_login_button);
        // Only the email permission is asked, matching the single email field the Graph request
        // reads.
        facebookLoginButton.setPermissions("email");

        // The CallbackManager must exist before registerCallback; onActivityResult forwards each
        // result to it so the SDK can reach FacebookLoginCallback.
        facebookLoginButton.registerCallback(callbackManager, new FacebookLoginCallback());
        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The provider is recorded only when online; offline this listener shows a
                // no-connection toast instead.
                if (NetworkUtils.isConnected(activity)) {
                    loginProvider=  "facebook";
                } else{
                    Toast.makeText(activity,getResources().getString(R.string.info_no_data_connection),Toast.LENGTH_SHORT).show();
                }
            }
        });
        //Permissions
        if(ContextCompat.checkSelfPermission(activity, "android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED){
            boolean shouldShowInternetPermission;
            Activity currentActivity = activity;
            // shouldShowRequestPermissionRationale exists only from API 23, so older versions take
            // false.
            if (Build.VERSION.SDK_INT >= 23) {
                shouldShowInternetPermission =  currentActivity.shouldShowRequestPermissionRationale("android.permission.INTERNET");
            } else {
                shouldShowInternetPermission =  false;
            }

            if(shouldShowInternetPermission){
                ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.INTERNET},3);
            }else{
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.INTERNET},3);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate; a null provider or token is stored and restored as
        // null.
        outState.putString("loginProvider", loginProvider);
        outState.putString("accessToken", accessToken);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
        // Only request code 23 is handled; a grant does nothing further, while an empty or denied
        // result shows the permission-denied toast.
        switch (requestCode) {
            case 23: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    //Permission Granted
                    ContextCompat.checkSelfPermission(activity, "android.permission.INTERNET");
                }else{
                    Toast.makeText(activity, getResources().getString(R.string.permission_denied),Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    public class AuthClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();

            switch (viewId) {
                case R.id.btn_register:
                    startActivity(new Intent(AuthActivity.this, RegisterActivity.class));
                    break;
                case R.id.sign_in_default:
                    Intent intent = new Intent(AuthActivity.this, LoginActivity.class);
                    startActivity(intent);
                    break;
                case R.id.google_sign_in_button:
                    if (NetworkUtils.isConnected(activity)) {
                        // Request code 0 routes the answer to case 0 of onActivityResult;
                        // loginProvider is set here so the later type 22 and 810 handling knows
                        // which provider to use.
                        activity.startActivityForResult(DataManager.getinstance().getGoogleSignInClient().getSignInIntent(),0);
                        loginProvider=  "google";
                    } else {
                        Toast.makeText(activity,getResources().getString(R.string.info_no_data_connection),Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    /**
     * Facebook login outcome. On success the e-mail is read with a Graph "me" request
     * (GraphCallbackAdapter), which then continues as the Google path with login type facebook.
     */
    public class FacebookLoginCallback implements FacebookCallback<LoginResult> {
        /**
         * Points at the enclosing screen; GraphCallbackAdapter receives this callback object
         * rather than the activity itself.
         */
        public AuthActivity activity = AuthActivity.this;

        @Override
        public void onSuccess(LoginResult loginResult) {
            loadingLayout.setVisibility(View.VISIBLE);
            // The Facebook token is kept for the later authenticate call, made either directly or
            // after the privacy screen.
            accessToken = loginResult.getAccessToken().getToken();
            // The Graph "me" request is limited to the email field and runs asynchronously, so the
            // overlay is still visible when onSuccess returns.
            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphCallbackAdapter(this));
            Bundle parameters = new Bundle();
            parameters.putString("fields", "email");
            request.setParameters(parameters);
            request.executeAsync();
        }

        @Override
        public void onCancel() {
            loadingLayout.setVisibility(View.GONE);
        }

        @Override
        public void onError(FacebookException error) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode, data);
        // Each result is passed to the Facebook CallbackManager first; the switch below handles
        // only codes 0 and 810.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        switch(requestCode){
            case 0:
                if (resultCode == RESULT_OK) {
                    GoogleSignInAccount acct = null;
                    // getResult throws ApiException when Google sign-in failed; that case ends in
                    // the catch below without showing anything.
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    try {
                        acct = task.getResult(ApiException.class);
                        // Signed in Successfuly
                        try {
                            Account androidAccount = null;
                            if(acct.getEmail() != null){
                                androidAccount = new Account(acct.getEmail(), "com.google");
                            }
                            String accountMsg = "acct Account " + androidAccount;
                        } catch (NullPointerException e) {
                        }
                        // Without an e-mail the user cannot be checked, so an invalid-email toast
                        // is shown and no request is made.
                        if (acct.getEmail() != null) {
                            if (NetworkUtils.isConnected(activity)) {
                                // The Google ID token is what gets stored as accessToken and later
                                // sent to authenticate.
                                accessToken = acct.getIdToken();
                                // ShowProgressRunnable is posted to the UI thread before checkUser
                                // is called with the account e-mail and provider "google".
                                runOnUiThread(new ShowProgressRunnable(this));
                                ApiRequests.checkUser(activity, acct.getEmail(), "google");
                            } else {
                                Toast.makeText(activity,getResources().getString(R.string.info_no_data_connection),Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(activity, getResources().getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
                        }
                    } catch (ApiException e) {
                        e.getStatusCode();
                    }
                }
                break;
            case 810:
                // A successful privacy screen returns the version and the mandatory and optional
                // choices as string extras, which go to authenticate with the saved provider and
                // token.
                if (resultCode == AuthActivity.RESULT_OK) {
                        loadingLayout.setVisibility(View.VISIBLE);
                        String versionPri = data.getStringExtra("PRIVACY_VERSION");
                        String mandatory = data.getStringExtra("PRIVACY_MANDATORY_CHECK");
                        String optional = data.getStringExtra("PRIVACY_OPTIONAL_CHECK");
                        switch (loginProvider) {
                            case "google":
                                ApiRequests.authenticate(
                                        activity,
                                        "google",
                                        accessToken,
                                        versionPri,
                                        mandatory,
                                        optional
                                );
                                break;
                            case "facebook":
                                ApiRequests.authenticate(
                                        activity,
                                        "facebook",
                                        accessToken,
                                        versionPri,
                                        mandatory,
                                        optional
                                );
                                break;
                        }
                }else if(resultCode == AuthActivity.RESULT_CANCELED){
                    // Declining the privacy screen hides the overlay and signs out of the provider
                    // that was used, so that provider's session is dropped.
                    loadingLayout.setVisibility(View.GONE);
                    if (facebookLoginButton != null){
                        switch (loginProvider) {
                            case "google":
                                // Google sign-out completes asynchronously; AuthCompleteListener
                                // is tied to this activity's lifecycle through the activity-scoped
                                // addOnCompleteListener.
                                if(DataManager.getinstance().getGoogleSignInClient() != null){
                                    DataManager.getinstance().getGoogleSignInClient()
                                            .signOut()
                                            .addOnCompleteListener( this, new AuthCompleteListener(this));
                                }

                                break;
                            case "facebook":
                                LoginManager.getInstance().logOut();
                        }
                    }
                }
                break;
        }
    }

    // Authenticates with the current social provider without privacy data
    public final void authenticateWithProvider() {
        // Sends the stored token with null privacy version and choices; called after a type 22
        // success or a 403, where no privacy answer is gathered.
        switch (loginProvider) {
            case "google":
                ApiRequests.authenticate(activity,"google",accessToken,null,null,null);
                break;
            case "facebook":
                ApiRequests.authenticate(activity,"facebook",accessToken,null,null,null);
                break;
        }
    }

    @Override
    public void onResult(int responseType, boolean success, int responseCode, String data) {
        // Type 18 ends the flow: success opens MainActivity and finishes so Back does not return
        // here; failure hides the overlay and shows a generic toast.
        switch (responseType) {
            case 18:
            if (success) {
                loadingLayout.setVisibility(View.GONE);
                startActivity(new Intent(activity, MainActivity.class));
                activity.finish();
            } else {
                loadingLayout.setVisibility(View.GONE);
                Toast.makeText(activity,"Error",Toast.LENGTH_SHORT).show();
            }
            break;
            case 22:
                if (success) {
                    authenticateWithProvider();
                } else {
                    // A 404 hides the overlay and opens PrivacyActivity with the disclaimer flag
                    // under code 810; a 403 authenticates as on success; any other code only hides
                    // the overlay.
                    switch (responseCode) {
                        case 404:
                            // runOnUiThread runs the action at once on the UI thread and posts it
                            // otherwise, so this works from either thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingLayout.setVisibility(View.GONE);
                                }
                            });
                            startActivityForResult(new Intent(this, PrivacyActivity.class).putExtra("NEED_TO_SHOW_DISCLAIMER", true), 810);
                            break;
                        case 403:
                            authenticateWithProvider();
                            break;
                        default:
                            // Generic HTTP error
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingLayout.setVisibility(View.GONE);
                                }
                            });
                        break;
                    }
                }
                break;

        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
