/*
 * Turns a failed request into one ResultCallback report, then prints the error's stack trace.
 */
package app.api;

import com.android.volley.Response;

import app.callback.ResultCallback;

import com.android.volley.VolleyError;

/**
 * Reports failure as operation 3; status is 0 without a network response.
 */
public class FcmDeleteErrorListener implements Response.ErrorListener {
    /**
     * This must be non-null, because onErrorResponse calls it without a check.
     */
    public final ResultCallback callback;

    public FcmDeleteErrorListener(ResultCallback _callback) {
        callback = _callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A timeout or a lost connection gives a VolleyError with no networkResponse, which takes
        // the 0 branch.
        if (error.networkResponse != null) {
            callback.onResult(
                3, false, error.networkResponse.statusCode, "");
        } else {
            callback.onResult(3, false, 0, "");
        }
        error.printStackTrace();
    }
}
