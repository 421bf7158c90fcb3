/*
 * Completes a login from a JSON reply. The token field is stored in DataManager and in the
 * USER_PREFERENCES shared preferences. The stored User row is replaced by the user decoded from
 * the value field, which also becomes the current user, and operation 2 is reported as a success
 * with status 200. A JSONException reports operation 2 as failed with status 0.
 */
package app.api;

import com.android.volley.Response;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.callback.ResultCallback;

import com.google.gson.Gson;
import com.orm.SugarRecord;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.User;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class JwtLoginListener implements Response.Listener<JSONObject>  {
    public final Activity activity;
    public final ResultCallback callback;

    public JwtLoginListener(Activity activity, ResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onResponse(JSONObject jSONObject) {
        Activity activity = this.activity;
        ResultCallback callBack = this.callback;
        String message = "response: " + jSONObject;
        try {
            // get throws JSONException when token is absent, so in that case nothing is saved and
            // the failure branch runs.
            DataManager.getinstance().setJWT_Token(jSONObject.get("token").toString());
            jSONObject.get("token").toString();
            SharedPreferences.Editor edit = activity.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit();
            edit.putString("JWT_TOKEN_STRING_PREFERENCES", DataManager.getinstance().getJWT_Token());
            // The token is saved before the value field is read; if value turns out to be missing,
            // the token stays saved while the callback reports failure.
            edit.apply();
            // Only one stored user is kept
            List users = SugarRecord.find(User.class, null);
            // Only the first row found is deleted.
            if (!users.isEmpty()) {
             ((User) users.get(0)).delete();
            }
            // getJSONObject throws when value is missing or is not an object; by then the old user
            // has already been deleted. Gson maps the object's fields onto User, and login_type is
            // then overwritten with default.
            User user = new Gson().fromJson(jSONObject.getJSONObject("value").toString(), User.class);
            user.setLogin_type("default");
            user.save();
            DataManager.getinstance().setCurrentUser(user);
            callBack.onResult(
                2,
                true,
                200,
                ""
            );
        } catch (JSONException e) {
            String errorMessage = "JSONExceptions: " + e;
            callBack.onResult(
                2, false, 0, "");
        }
    }
}
