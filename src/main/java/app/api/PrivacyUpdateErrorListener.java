/*
 * The status is the HTTP status code when the server replied, and 0 when there was no response,
 * such as after a timeout. The result string is always empty, and the error's stack trace is
 * printed after the callback runs.
 */
package app.api;

import com.android.volley.Response;

import app.callback.ResultCallback;

import com.android.volley.VolleyError;

/**
 * Reports a failed privacy update as operation 24.
 */
public class PrivacyUpdateErrorListener implements Response.ErrorListener {
    public final ResultCallback callback;

    public PrivacyUpdateErrorListener(ResultCallback _callback) {
        callback = _callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        String message = "Register, Error in retrieving data: " + error;
        if (error.networkResponse != null) {
            callback.onResult(
                24, false, error.networkResponse.statusCode, "");
        } else {
            callback.onResult(24, false, 0, "");
        }
        error.printStackTrace();
    }
}
