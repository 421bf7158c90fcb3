/*
 * Reports a failed request as operation 25, with the HTTP status code or 0 when no response was
 * received, then prints the stack trace. ResultSuccessListener reports success under the same
 * number, 25.
 */
package app.api;

import com.android.volley.Response;

import app.callback.ResultCallback;

import com.android.volley.VolleyError;

public class ResultErrorListener implements Response.ErrorListener {
    public final ResultCallback callback;

    public ResultErrorListener(ResultCallback _callback) {
        callback = _callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (error.networkResponse != null) {
            callback.onResult(25, false, error.networkResponse.statusCode, "");
        } else {
            callback.onResult(25, false, 0, "");
        }
       error.printStackTrace();
    }
}
