/*
 * Handles a JSON reply to an FCM token upload. A status equal to HttpCodes.SUCCESS sets
 * IS_FCM_TOKEN_STORED_IN_DB in USER_PREFERENCES to true and stores the sent token in DataManager.
 * Any other status sets the flag to false. With FcmTokenErrorListener, this keeps the flag in line
 * with the last upload's outcome.
 */
package fcm;

import android.content.Context;
import android.content.SharedPreferences;

import app.api.HttpCodes;
import com.android.volley.Response;

import com.tallevex.tippy.model.DataManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Called when a response is received.
 */
public final class FcmTokenResponseListener implements Response.Listener<JSONObject> {

    /**
     * The token that was uploaded; it is copied into DataManager only after a success reply.
     */
    public final String token;
    public final Context context;

    public FcmTokenResponseListener(String token, Context context) {
        this.token = token;
        this.context = context;
    }

    @Override
    public final void onResponse(JSONObject response) {
        String responseLog = "FCM response: " + response;
        try {
            // If the reply has no status key, get throws JSONException. The catch then leaves both
            // the flag and the stored token unchanged.
            if (response.get("status").equals(HttpCodes.SUCCESS)) {
                //and on successful response store the fcm in app
                SharedPreferences.Editor editor = context.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit();
                editor.putBoolean("IS_FCM_TOKEN_STORED_IN_DB", true);
                editor.apply();
                DataManager.getinstance().setFCM_Token(token);
            } else {
                SharedPreferences.Editor editor = context.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit();
                editor.putBoolean("IS_FCM_TOKEN_STORED_IN_DB", false);
                editor.apply();
            }
        } catch (JSONException e) {
            String errorLog = "FCM JSONExceptions: " + e;
        }
    }
}
