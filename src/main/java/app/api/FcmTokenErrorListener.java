/*
 * Handles a failed FCM token upload. It reports operation 19 as failed, with the HTTP status or 0,
 * and marks the token as not stored in the USER_PREFERENCES shared preferences. It then prints the
 * stack trace.
 */
package app.api;

import com.android.volley.Response;
import com.android.volley.NetworkResponse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.callback.ResultCallback;

import com.android.volley.VolleyError;

public final class FcmTokenErrorListener implements Response.ErrorListener {
    public final ResultCallback callback;
    public final Activity activity;

    public FcmTokenErrorListener(ResultCallback callback, Activity activity) {
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        NetworkResponse response;
        ResultCallback callBack = this.callback;
        Activity activity = this.activity;
        // networkResponse is null when no HTTP reply arrived, such as on a timeout or with no
        // connection, so status 0 stands for that case.
        if (volleyError.networkResponse != null) {
            response = volleyError.networkResponse;
            callBack.onResult(19, false, response.statusCode, "");
        } else {
            callBack.onResult(19, false, 0, "");
        }
        SharedPreferences.Editor editor = activity.getSharedPreferences(
            "USER_PREFERENCES",
            Context.MODE_PRIVATE
        ).edit();
        editor.putBoolean(
            "IS_FCM_TOKEN_STORED_IN_DB",
            false
        );
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // this handler does not block on storage.
        editor.apply();
        volleyError.printStackTrace();
    }
}
