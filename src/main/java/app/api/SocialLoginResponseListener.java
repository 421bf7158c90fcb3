/*
 * Completes a social sign-in from a JSON response in a fixed order. It stores the "token" value in
 * DataManager and in private shared preferences, deletes the first stored User, and builds a new
 * User from the "value" object with Gson. It tags that user with the login type given at
 * construction, saves it, makes it DataManager's current user and reports result 18. Each step
 * runs only after the previous one succeeds, so an exception stops the rest.
 */
package app.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.callback.ResultCallback;
import com.android.volley.Response;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.User;
import com.google.gson.Gson;
import com.orm.SugarRecord;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class SocialLoginResponseListener implements Response.Listener<JSONObject> {

    public final Activity activity;
    public final String loginType;
    public final ResultCallback callback;

    public SocialLoginResponseListener(Activity activity, String loginType, ResultCallback callback) {
        this.activity = activity;
        this.loginType = loginType;
        this.callback = callback;
    }

    @Override
    public final void onResponse(JSONObject response) {
        String msg = "sendHTTPSocialRegisterAndLoginRequest response: " + response;

        try {
            // saving the JWT token
            DataManager.getinstance()
                    .setJWT_Token(response.get("token").toString());

            response.get("token").toString();

            // The activity is only used to reach its SharedPreferences; the token is kept under
            // JWT_TOKEN_STRING_PREFERENCES in the USER_PREFERENCES file.
            SharedPreferences sharedPref = activity
                    .getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("JWT_TOKEN_STRING_PREFERENCES",
                    DataManager.getinstance().getJWT_Token());
            // apply() writes to disk asynchronously, while the in-memory preference value updates
            // at once.
            editor.apply();

            // erasing the old user
            List<User> userList = SugarRecord.find(User.class, null);
            // Only the first user returned is deleted; if several were stored, the rest stay.
            if (!userList.isEmpty())
                userList.get(0).delete();

            // saving the user
            User user = new Gson()
                    .fromJson(response.getJSONObject("value").toString(),
                            User.class);
            user.setLogin_type(loginType);
            user.save();

            DataManager.getinstance().setCurrentUser(user);

            // The status reported is always 201 (HttpCodes.CREATED), not the status Volley
            // received.
            callback.onResult(18,
                    true, HttpCodes.CREATED, "");
        } catch (JSONException jex) {
            // A missing "token" or "value" lands here after earlier steps ran, so the token can be
            // saved without the user; this counts as a failure, with status 0.
            String errorMsg = "JSONExceptions: " + jex;

            callback.onResult(18, false, 0, "");
        }
    }
}
