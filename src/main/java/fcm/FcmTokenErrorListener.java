/*
 * Handles a failed FCM token request by setting IS_FCM_TOKEN_STORED_IN_DB to false in the private
 * USER_PREFERENCES file, so the stored flag shows the token did not reach the server, then prints
 * the stack trace.
 */
package fcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;

import com.android.volley.VolleyError;

/**
 * Called when a error is received.
 **/
public final class FcmTokenErrorListener implements Response.ErrorListener {

    public final Context context;

    public FcmTokenErrorListener(Context context) {
        this.context = context;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        SharedPreferences.Editor editor = context.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit();
        editor.putBoolean("IS_FCM_TOKEN_STORED_IN_DB", false);
        editor.apply();
        error.printStackTrace();
    }
}
