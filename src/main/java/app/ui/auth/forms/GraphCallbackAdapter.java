package app.ui.auth.forms;

import android.text.TextUtils;

import app.api.ApiRequests;

import com.tallevex.tippy.ui.auth.AuthActivity;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONObject;

/**
 * Holds the graph callback so runnables such as AuthFailureRunnable can reach its activity.
 */
public class GraphCallbackAdapter implements GraphRequest.GraphJSONObjectCallback {

    public final AuthActivity.FacebookLoginCallback owner;

    public GraphCallbackAdapter(AuthActivity.FacebookLoginCallback owner) {
        this.owner = owner;
    }

    /**
     * The Graph "me" reply: with an e-mail, checks the account like the Google path (op 22);
     * without one, hides the overlay and says no valid e-mail was found.
     */
    @Override
    public void onCompleted(JSONObject object, GraphResponse response) {
        String email = object == null ? null : object.optString("email");
        if (!TextUtils.isEmpty(email)) {
            ApiRequests.checkUser(owner.activity, email, "facebook");
        } else {
            owner.activity.runOnUiThread(new AuthFailureRunnable(this));
        }
    }
}
