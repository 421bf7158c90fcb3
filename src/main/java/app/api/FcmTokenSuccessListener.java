/*
 * Handles a successful FCM token upload. It sets IS_FCM_TOKEN_STORED_IN_DB to true in the
 * USER_PREFERENCES shared preferences, stores the token in DataManager, and reports operation 19
 * as a success with status 201. FcmTokenErrorListener writes false to the same key under the same
 * operation number.
 */
package app.api;

import com.android.volley.Response;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.callback.ResultCallback;

import com.tallevex.tippy.model.DataManager;

import org.json.JSONObject;

public final class FcmTokenSuccessListener implements Response.Listener<JSONObject> {
    public final Activity activity;
    /**
     * The token that was sent; it reaches DataManager only once the server has accepted it.
     */
    public final String fcmToken;
    public final ResultCallback callback;

    public FcmTokenSuccessListener( Activity activity, String fcmToken, ResultCallback callback) {
        this.activity = activity;
        this.fcmToken = fcmToken;
        this.callback = callback;
    }

    @Override
    public final void onResponse(JSONObject jSONObject) {
        Activity activity = this.activity;
        String fcmToken = this.fcmToken;
        ResultCallback callBack = this.callback;
        String message = "FCM response: " + jSONObject;
        SharedPreferences.Editor editor = activity.getSharedPreferences(
            "USER_PREFERENCES", Context.MODE_PRIVATE).edit();
        editor.putBoolean("IS_FCM_TOKEN_STORED_IN_DB",
                true);
        editor.apply();
        DataManager.getinstance().setFCM_Token(fcmToken);
        // 201 is a fixed value, and the JSON reply itself is never read.
        callBack.onResult(
                19,
                true,
                201,
                ""
        );
    }
}
