/*
 * Converts a failed social login request into a ResultCallback report under operation 18, then
 * prints the error's stack trace.
 */
package app.api;

import com.android.volley.Response;

import app.callback.ResultCallback;

import com.android.volley.VolleyError;

/**
 * Reports a failed social login request as operation 18.
 */
public final class SocialLoginErrorListener implements Response.ErrorListener {
    /**
     * This is required; a null callback makes onErrorResponse throw NullPointerException.
     */
    public final ResultCallback callback;

    public SocialLoginErrorListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        ResultCallback callBack = this.callback;
        String message = "Register, Error in retrieving data: " + volleyError;
        // Without a network response the reported status is 0.
        if (volleyError.networkResponse != null) {
            // The server's HTTP status is passed through unchanged; for example, 401 stays 401.
            callBack.onResult(18, false, volleyError.networkResponse.statusCode, "");
        } else {
            callBack.onResult(18, false, 0, "");
        }
        volleyError.printStackTrace();
    }
}
