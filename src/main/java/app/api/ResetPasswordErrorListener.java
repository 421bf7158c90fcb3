/*
 * Turns a failed password-reset request into one ResultCallback report under operation 4, pairing
 * with ResetPasswordResponseListener's success report.
 */
package app.api;

import com.android.volley.Response;

import app.callback.ResultCallback;

import com.android.volley.VolleyError;

/**
 * Reports failure as operation 4; unlike the other error listeners, it prints no stack trace.
 */
public final class ResetPasswordErrorListener implements Response.ErrorListener {
    public final ResultCallback callback;

    public ResetPasswordErrorListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        ResultCallback callBack = this.callback;
        String message = "Error in retrieving data:" + volleyError;
        // A timeout or connection failure has no networkResponse, so the status reported is 0.
        // Otherwise the server's HTTP code passes through unchanged; for example, a 400 reply is
        // reported as 400.
        if (volleyError.networkResponse != null) {
            callBack.onResult(4, false, volleyError.networkResponse.statusCode, "");
        } else {
            callBack.onResult(4, false, 0, "");
        }
    }
}
